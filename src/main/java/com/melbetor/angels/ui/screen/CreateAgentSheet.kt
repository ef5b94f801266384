/*
 * Collects the settings for a new angel in a modal bottom sheet and reports them through one
 * callback; the sheet creates nothing itself. Each field lives in its own remembered state, the
 * import dropdown writes the chosen agent's name, the three switches flip their booleans through
 * handler objects, and the token field appears only while Telegram is on. Create reads the six
 * form values at the moment of the click, so whatever is on screen then is what the caller gets.
 */
package com.melbetor.angels.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbetor.angels.data.Agent
import com.melbetor.angels.data.ServerConfig

/**
 * Sheet for a new angel: name, an agent to import from, its skills, and the WhatsApp and Telegram
 * channels (with the bot token). Create passes (name, importFrom, importSkills, whatsapp, telegram,
 * token) to [onConfirm]; the angel is made on the primary server, so [servers] picks nothing.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CreateAgentSheet(
    providers: List<Agent>,
    servers: List<ServerConfig>,
    onDismiss: () -> Unit,
    onConfirm: (String, String?, Boolean, Boolean, Boolean, String) -> Unit,
) {
    // These states are remembered, not saved, so they start empty each time the sheet enters
    // composition and are lost when it leaves.
    val name = remember { mutableStateOf("") }
    // Null means no import and is shown as "None"; a selection stores only the agent's name
    // string.
    val importFrom = remember { mutableStateOf<String?>(null) }
    val importExpanded = remember { mutableStateOf(false) }
    val importSkills = remember { mutableStateOf(false) }
    val whatsapp = remember { mutableStateOf(false) }
    val telegram = remember { mutableStateOf(false) }
    val telegramToken = remember { mutableStateOf("") }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(start = 20.dp, end = 20.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("New angel", fontSize = 20.sp, fontWeight = FontWeight.Bold)
            OutlinedTextField(name.value, { name.value = it }, label = { Text("Name") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            // Tapping the anchor field flips importExpanded through onExpandedChange, and every
            // path that closes the menu sets it back to false.
            ExposedDropdownMenuBox(expanded = importExpanded.value, onExpandedChange = { importExpanded.value = it }) {
                // The field is read-only with a no-op change handler, so only the menu items below
                // can change importFrom; menuAnchor ties the menu's position to this field.
                OutlinedTextField(
                    value = importFrom.value ?: "None",
                    onValueChange = {},
                    readOnly = true,
                    label = { Text("Import from") },
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(importExpanded.value) },
                    modifier = Modifier.fillMaxWidth().menuAnchor(),
                )
                ExposedDropdownMenu(expanded = importExpanded.value, onDismissRequest = { importExpanded.value = false }) {
                    DropdownMenuItem(text = { Text("None") }, onClick = { importFrom.value = null; importExpanded.value = false })
                    // Items follow the order of providers, and picking one stores agent.name,
                    // which is what onConfirm receives as importFrom.
                    providers.forEach { agent ->
                        DropdownMenuItem(text = { Text(agent.name) }, onClick = { importFrom.value = agent.name; importExpanded.value = false })
                    }
                }
            }
            SheetSwitch("Import skills", importSkills.value, ImportSkillsToggleHandler(importSkills))
            SheetSwitch("WhatsApp", whatsapp.value, WhatsappToggleHandler(whatsapp))
            SheetSwitch("Telegram", telegram.value, TelegramToggleHandler(telegram))
            // Turning Telegram off hides the field but keeps telegramToken, so onConfirm still
            // receives any token typed earlier alongside telegram = false.
            if (telegram.value) {
                OutlinedTextField(telegramToken.value, TelegramTokenHandler(telegramToken), label = { Text("Bot token") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = onDismiss) { Text("Cancel") }
                // The name is trimmed before it is passed, so "  Ava " arrives as "Ava"; a name of
                // only spaces keeps the button disabled, so the caller never gets an empty name.
                Button(
                    onClick = { onConfirm(name.value.trim(), importFrom.value, importSkills.value, whatsapp.value, telegram.value, telegramToken.value) },
                    enabled = name.value.isNotBlank(),
                ) { Text("Create") }
            }
        }
    }
}

/**
 * The label takes all the width the switch leaves through weight(1f), so every switch lines up at
 * the right edge whatever the label length.
 */
@Composable
private fun SheetSwitch(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, fontSize = 15.sp, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}
