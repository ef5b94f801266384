/*
 * Edits an agent's mailbox settings as a form of local string and boolean states. The states are
 * seeded once from the response, or from a default EmailResponse when none has arrived. Save
 * builds one EmailRequest from all fields and passes it to saveEmail. The forward button calls
 * forwardEmail on its own and does not save pending edits first. EmailField and EmailSwitch each
 * bind one label to one MutableState, so all form state lives in EmailView.
 */
package com.melbetor.angels.ui.screen.subscreens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbetor.angels.data.EmailRequest
import com.melbetor.angels.data.EmailResponse
import com.melbetor.angels.ui.screen.SubColors
import com.melbetor.angels.ui.screen.SubScreen
import com.melbetor.angels.ui.screen.TopBar
import com.melbetor.angels.ui.screen.fieldColors
import com.melbetor.angels.ui.screen.subColors
import com.melbetor.angels.viewmodel.AgentViewModel

/**
 * Mailbox settings. The password starts blank, and a blank password keeps the saved one. "Forward
 * now" sends the unseen mails to the notify numbers.
 */
@Composable
fun EmailView(name: String, data: EmailResponse?, viewModel: AgentViewModel, isDarkTheme: Boolean = false, onBack: () -> Unit) {
    val c = subColors(isDarkTheme)
    // EmailResponse() supplies a value for every field, so the form reads all of them without null
    // checks.
    val d = data ?: EmailResponse()
    val enabled = remember { mutableStateOf(d.enabled) }
    val imapServer = remember { mutableStateOf(d.imapServer) }
    // Ports are edited as text and parsed back to numbers only on Save.
    val imapPort = remember { mutableStateOf(d.imapPort.toString()) }
    val smtpServer = remember { mutableStateOf(d.smtpServer) }
    val smtpPort = remember { mutableStateOf(d.smtpPort.toString()) }
    val address = remember { mutableStateOf(d.emailAddress) }
    // The stored password is never loaded into the field. d.hasPassword affects only the field's
    // label.
    val password = remember { mutableStateOf("") }
    val notifyNumbers = remember { mutableStateOf(d.notifyNumbers) }
    val autoForward = remember { mutableStateOf(d.autoForward) }
    Scaffold(topBar = {
        TopBar("Email — $name", isDarkTheme, onBack) {
            // The arguments are positional, so their order must match EmailRequest's constructor.
            // A port that fails toIntOrNull, such as "99a" or an empty field, falls back to the
            // loaded port, while any number that parses, such as 70000, is sent as typed.
            TextButton(onClick = {
                viewModel.saveEmail(name, EmailRequest(
                    enabled.value, imapServer.value, imapPort.value.toIntOrNull() ?: d.imapPort, smtpServer.value,
                    smtpPort.value.toIntOrNull() ?: d.smtpPort, address.value, password.value, notifyNumbers.value, autoForward.value,
                ))
            }) { Text("Save", color = c.accent, fontWeight = FontWeight.Bold) }
        }
    }) { p ->
        SubScreen(isDarkTheme) {
            // Padding p comes before verticalScroll, so the top-bar inset stays fixed while the
            // content scrolls. The 16.dp padding after it scrolls along with the fields.
            Column(
                Modifier.padding(p).verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                EmailSwitch("Enabled", enabled, c)
                EmailField("IMAP server", imapServer, isDarkTheme)
                EmailField("IMAP port", imapPort, isDarkTheme)
                EmailField("SMTP server", smtpServer, isDarkTheme)
                EmailField("SMTP port", smtpPort, isDarkTheme)
                EmailField("Email address", address, isDarkTheme)
                EmailField(if (d.hasPassword) "Password (blank keeps the saved one)" else "Password", password, isDarkTheme)
                EmailField("Notify numbers (comma separated)", notifyNumbers, isDarkTheme)
                EmailSwitch("Auto-forward to WhatsApp", autoForward, c)
                // Only name is passed, so unsaved edits in the form play no part in this call.
                OutlinedButton(onClick = { viewModel.forwardEmail(name) }) { Text("Forward unseen emails now") }
            }
        }
    }
}

@Composable
private fun EmailField(label: String, state: MutableState<String>, isDarkTheme: Boolean) {
    // Every keystroke is written straight into the caller's state, and the field is limited to one
    // line.
    OutlinedTextField(
        state.value, { state.value = it }, Modifier.fillMaxWidth(), singleLine = true,
        label = { Text(label) }, colors = fieldColors(isDarkTheme),
    )
}

@Composable
private fun EmailSwitch(label: String, state: MutableState<Boolean>, c: SubColors) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The label takes all spare width through weight, which pushes the switch to the row's
        // end.
        Text(label, color = c.fg, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Switch(checked = state.value, onCheckedChange = { state.value = it })
    }
}
