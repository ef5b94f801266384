/*
 * Shows a modal dialog that collects a task type and a free-text payload, then asks the view model
 * to enqueue that task under the given name. The type, the payload and the menu's open flag live
 * in remembered Compose state, so they last across recompositions while the dialog is shown.
 * Choosing a menu entry overwrites the type and closes the menu. Send calls enqueueTask with the
 * current values and then onDismiss. Cancel and a dismiss request only call onDismiss.
 */
package com.melbetor.angels.ui.screen.subscreens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melbetor.angels.data.QueueEnqueueRequest
import com.melbetor.angels.ui.screen.fieldColors
import com.melbetor.angels.ui.screen.subColors
import com.melbetor.angels.ui.theme.Amber
import com.melbetor.angels.viewmodel.AgentViewModel

/**
 * Opting in is needed because ExposedDropdownMenuBox and its helpers are experimental Material 3
 * APIs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EnqueueTaskForm(
    name: String,
    viewModel: AgentViewModel,
    onDismiss: () -> Unit,
    isDarkTheme: Boolean = true
) {
    // Starts as "message", the first entry in taskTypes, so the field matches the menu's first
    // choice before any pick.
    var taskType by remember { mutableStateOf("message") }
    var payload by remember { mutableStateOf("") }
    var typeExpanded by remember { mutableStateOf(false) }
    val c = subColors(isDarkTheme)
    // Gives the menu entries in display order; only these five strings can be chosen as the type.
    val taskTypes = listOf("message", "broadcast", "command", "webhook", "custom")

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Enqueue Task", color = c.fg, fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Type", fontSize = 11.sp, color = c.muted)
                // Each expand request flips the flag, so tapping the anchor field both opens and
                // closes the menu.
                ExposedDropdownMenuBox(
                    expanded = typeExpanded,
                    onExpandedChange = { typeExpanded = !typeExpanded }
                ) {
                    // The empty onValueChange together with readOnly means the type can change
                    // only through the menu; menuAnchor positions the menu under this field.
                    OutlinedTextField(
                        value = taskType,
                        onValueChange = {},
                        readOnly = true,
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(typeExpanded) },
                        colors = fieldColors(),
                        modifier = Modifier.menuAnchor()
                    )
                    ExposedDropdownMenu(
                        expanded = typeExpanded,
                        onDismissRequest = { typeExpanded = false }
                    ) {
                        // Picking entry t, for example "webhook", sets taskType to "webhook" and
                        // collapses the menu in the same click.
                        taskTypes.forEach { t ->
                            DropdownMenuItem(
                                text = { Text(t) },
                                onClick = { taskType = t; typeExpanded = false }
                            )
                        }
                    }
                }
                Text("Payload", fontSize = 11.sp, color = c.muted)
                // Whatever is typed here goes into the request unchanged; maxLines = 4 limits how
                // tall the field grows, not how much text it holds.
                OutlinedTextField(
                    value = payload,
                    onValueChange = { payload = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("e.g. {\"text\": \"...\"}", color = c.muted) },
                    maxLines = 4,
                    colors = fieldColors()
                )
            }
        },
        confirmButton = {
            TextButton(onClick = {
                viewModel.enqueueTask(name, QueueEnqueueRequest(taskType, payload)); onDismiss()
            }) { Text("Send", color = Amber) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel", color = c.muted) } },
        containerColor = c.surface,
        titleContentColor = c.fg
    )
}
