/*
 * Shows a modal dialog that collects four text inputs for a new cron job and sends them to the
 * view model. Each input keeps its text in its own remembered state. Create builds a
 * CronCreateRequest from the current values in the order name, schedule, prompt, deliver. It then
 * calls createCron with the name parameter and closes the dialog through onDismiss. Cancel and a
 * dismiss request only call onDismiss, so typed input is dropped.
 */
package com.melbetor.angels.ui.screen.subscreens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melbetor.angels.data.CronCreateRequest
import com.melbetor.angels.ui.screen.fieldColors
import com.melbetor.angels.ui.screen.subColors
import com.melbetor.angels.viewmodel.AgentViewModel

@Composable
fun CreateCronForm(
    name: String, viewModel: AgentViewModel,
    onDismiss: () -> Unit,
    isDarkTheme: Boolean = true,
) {
    // Remembered state keeps typed text across recompositions. It is lost when the dialog leaves
    // composition, so reopening the form starts with empty fields.
    val cronName = remember { mutableStateOf("") }
    val schedule = remember { mutableStateOf("") }
    val prompt = remember { mutableStateOf("") }
    val deliver = remember { mutableStateOf("") }

    // The theme palette is looked up once per composition, and its muted, fg and surface colors
    // are reused by every label, placeholder and the dialog container below.
    val c = subColors(isDarkTheme)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    viewModel.createCron(name, CronCreateRequest(cronName.value, schedule.value, prompt.value, deliver.value))
                    onDismiss()
                }
            ) { Text("Create") }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss
            ) { Text("Cancel", color = c.muted) }
        },
        title = {
            Text(
                "Create Cron Job",
                color = c.fg,
                fontWeight = FontWeight.Bold
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each label is a separate small Text above its field rather than the field's own
                // label slot. Placeholders appear only while a field's value is empty.
                Text("Name", fontSize = 11.sp, color = c.muted)
                OutlinedTextField(
                    value = cronName.value,
                    onValueChange = { cronName.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("My cron job", color = c.muted) },
                    singleLine = true,
                    colors = fieldColors(isDarkTheme)
                )
                // The schedule is passed along exactly as typed, because this form does not parse
                // or check the expression before creating the job.
                Text("Schedule (cron expr)", fontSize = 11.sp, color = c.muted)
                OutlinedTextField(
                    value = schedule.value,
                    onValueChange = { schedule.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("0 * * * *", color = c.muted) },
                    singleLine = true,
                    colors = fieldColors(isDarkTheme)
                )
                // Unlike the other fields, the prompt is not single-line, so it accepts line
                // breaks and shows up to three lines at once.
                Text("Prompt", fontSize = 11.sp, color = c.muted)
                OutlinedTextField(
                    value = prompt.value,
                    onValueChange = { prompt.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Search for AI news", color = c.muted) },
                    maxLines = 3,
                    colors = fieldColors(isDarkTheme)
                )
                // Although marked optional, this value is always included in the request. An
                // untouched field sends its empty string as the fourth argument.
                Text("Deliver to (optional)", fontSize = 11.sp, color = c.muted)
                OutlinedTextField(
                    value = deliver.value,
                    onValueChange = { deliver.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("origin, telegram", color = c.muted) },
                    singleLine = true,
                    colors = fieldColors(isDarkTheme)
                )
            }
        },
        containerColor = c.surface,
        titleContentColor = c.fg,
    )
}
