/*
 * Runs shell commands for one agent and keeps a growing transcript on screen. Run copies the
 * field, sets running, and launches the repository call on the composable's coroutine scope, so
 * the call is cancelled if the screen leaves composition. Each answer is appended to the
 * remembered output, then running is cleared. While running is set the button stays disabled, so
 * only one command runs at a time. The output lives only in remembered state and is lost when the
 * screen is left.
 */
package com.melbetor.angels.ui.screen.subscreens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbetor.angels.ui.screen.SubScreen
import com.melbetor.angels.ui.screen.TopBar
import com.melbetor.angels.ui.screen.fieldColors
import com.melbetor.angels.ui.screen.subColors
import com.melbetor.angels.viewmodel.AgentViewModel
import kotlinx.coroutines.launch

/** Runs one command at a time in the agent's container and appends it and its output below. */
@Composable
fun ShellView(name: String, viewModel: AgentViewModel, isDarkTheme: Boolean = false, onBack: () -> Unit) {
    val c = subColors(isDarkTheme)
    val scope = rememberCoroutineScope()
    // The command stays in the field after Run, so it can be edited and run again.
    val command = remember { mutableStateOf("") }
    val output = remember { mutableStateOf("") }
    val running = remember { mutableStateOf(false) }
    Scaffold(topBar = { TopBar("Shell — $name", isDarkTheme, onBack) }) { p ->
        SubScreen(isDarkTheme) {
            Row(Modifier.fillMaxWidth().padding(p).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    command.value, { command.value = it }, Modifier.weight(1f), singleLine = true,
                    placeholder = { Text("ls, cat notes.txt…", color = c.subtle) }, colors = fieldColors(isDarkTheme),
                )
                Button(
                    onClick = {
                        val line = command.value
                        running.value = true
                        scope.launch {
                            // publicRepo may be null; the call then yields null and the "No
                            // server" line is written.
                            val result = viewModel.publicRepo?.shellExec(name, line)
                            // Each run appends "$ " plus the command and a newline, then the
                            // output as returned; error lines end with their own newline. Example:
                            // ls answering "a\nb\n" adds "$ ls\na\nb\n".
                            output.value += "$ $line\n" + (result?.fold(
                                { r -> if (r.success) r.output else "❌ ${r.error}\n" },
                                { e -> "❌ ${e.message}\n" },
                            ) ?: "❌ No server\n")
                            // Cleared after every outcome (success, error or missing server), so
                            // Run is enabled again.
                            running.value = false
                        }
                    },
                    enabled = command.value.isNotBlank() && !running.value,
                    modifier = Modifier.padding(start = 8.dp),
                ) { Text("Run") }
            }
            // weight(1f) gives the pane the height left below the input row. The background sits
            // outside the scroll, so the surface stays fixed while the text scrolls.
            Text(
                output.value, color = c.fg, fontSize = 12.sp, fontFamily = FontFamily.Monospace,
                modifier = Modifier.weight(1f).fillMaxWidth().padding(8.dp).background(c.surface)
                    .verticalScroll(rememberScrollState()).padding(8.dp),
            )
        }
    }
}
