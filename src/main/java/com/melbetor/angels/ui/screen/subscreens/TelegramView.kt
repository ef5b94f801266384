/*
 * Telegram bot settings for one agent. Status, colour and info lines are recomputed from data on
 * each composition, while the token field is seeded once into remembered state. Save token and the
 * start, stop and restart buttons only call the view model. The screen shows their effect only
 * when it is given new data.
 */
package com.melbetor.angels.ui.screen.subscreens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbetor.angels.data.TelegramResponse
import com.melbetor.angels.ui.screen.SubScreen
import com.melbetor.angels.ui.screen.TopBar
import com.melbetor.angels.ui.screen.fieldColors
import com.melbetor.angels.ui.screen.subColors
import com.melbetor.angels.ui.theme.green
import com.melbetor.angels.viewmodel.AgentViewModel

/** Telegram bot: status, bot token (saved on its own) and start/stop/restart through doAction. */
@Composable
fun TelegramView(name: String, data: TelegramResponse?, viewModel: AgentViewModel, isDarkTheme: Boolean = false, onBack: () -> Unit) {
    val c = subColors(isDarkTheme)
    // Keyless remember: a token arriving in data after the first composition won't fill the field.
    val token = remember { mutableStateOf(data?.botToken ?: "") }
    Scaffold(topBar = { TopBar("Telegram — $name", isDarkTheme, onBack) }) { p ->
        SubScreen(isDarkTheme) {
            Column(Modifier.padding(p).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Null or blank status shows "-". The green colour follows running, not the status
                // text.
                Text(
                    "Status: ${data?.status.orEmpty().ifBlank { "-" }}",
                    color = if (data?.running == true) green else c.muted, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                )
                // One muted line per info entry, in map order; null info adds nothing.
                data?.info?.forEach { (key, value) -> Text("$key: $value", color = c.muted, fontSize = 12.sp) }
                Text("Bot token", color = c.muted, fontSize = 11.sp)
                OutlinedTextField(
                    token.value, { token.value = it }, Modifier.fillMaxWidth(), singleLine = true,
                    placeholder = { Text("123456:ABC-DEF…", color = c.subtle) }, colors = fieldColors(isDarkTheme),
                )
                // The token is saved trimmed. Because blank input disables the button, the trimmed
                // token is never empty.
                Button(onClick = { viewModel.saveTelegramToken(name, token.value.trim()) }, enabled = token.value.isNotBlank()) { Text("Save token") }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Action names are passed to doAction unchanged.
                    OutlinedButton(onClick = { viewModel.doAction(name, "telegram-start") }) { Text("Start") }
                    OutlinedButton(onClick = { viewModel.doAction(name, "telegram-stop") }) { Text("Stop") }
                    OutlinedButton(onClick = { viewModel.doAction(name, "telegram-restart") }) { Text("Restart") }
                }
            }
        }
    }
}
