/*
 * Renders an editable WhatsApp Cloud settings form for the agent called name. The fields start
 * from the optional data and are then kept in local Compose state. Every state holder, along with
 * viewModel, name and onBack, goes to SaveWhatsAppConfig, whose return value becomes the Save
 * button's click handler. Save stays disabled while the form is enabled and either the port does
 * not parse as an Int or one of the phone number ID, access token, app secret or verify token is
 * blank. The allowed-users field is shown only when "Allow all users" is off.
 */
package com.melbetor.angels.feature.whatsapp

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.melbetor.angels.data.WhatsAppCloudResponse
import com.melbetor.angels.ui.screen.SubScreen
import com.melbetor.angels.ui.screen.subColors
import com.melbetor.angels.viewmodel.AgentViewModel

/**
 * isDarkTheme defaults to false and picks both the palette held in c and the SubScreen styling;
 * onBack is wired to the top bar's arrow and is also handed to the save call.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WhatsAppCloudView(
    name: String,
    data: WhatsAppCloudResponse?,
    viewModel: AgentViewModel,
    isDarkTheme: Boolean = false,
    onBack: () -> Unit,
) {
    // The palette's bg and fg colours are used for the top bar and for the switch labels.
    val c = subColors(isDarkTheme)

    // Local form state
    val enabled = remember { mutableStateOf(data?.enabled ?: false) }
    // Because remember has no keys, each field reads data only on its first composition, so a
    // later, different data argument does not reset what is already shown.
    val webhookUrl = remember { mutableStateOf(data?.webhookUrl ?: "") }
    // The port is kept as text so the field can hold unfinished or invalid input; when the
    // expression gives null the field starts as "8090".
    val webhookPort = remember { mutableStateOf((data?.webhookPort ?: 8090).toString()) }
    val phoneNumberId = remember { mutableStateOf(data?.phoneNumberId ?: "") }
    val accessToken = remember { mutableStateOf(data?.accessToken ?: "") }
    val appSecret = remember { mutableStateOf(data?.appSecret ?: "") }
    val verifyToken = remember { mutableStateOf(data?.verifyToken ?: "") }
    val wabaId = remember { mutableStateOf(data?.wabaId ?: "") }
    // When no value is given, this defaults to true, while enabled defaults to false.
    val allowAllUsers = remember { mutableStateOf(data?.allowAllUsers ?: true) }
    val allowedUsers = remember { mutableStateOf(data?.allowedUsers ?: "") }

    // Validation: if enabled, the port must be a number and phoneNumberId/token/appSecret/verifyToken must be filled
    val saveEnabled = !enabled.value || (
        webhookPort.value.toIntOrNull() != null &&
        phoneNumberId.value.isNotBlank() &&
        accessToken.value.isNotBlank() &&
        appSecret.value.isNotBlank() &&
        verifyToken.value.isNotBlank()
    )

    // The content padding p reserves room for the top bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(name) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // The contentDescription gives the back arrow a spoken label for
                        // accessibility services.
                        Icon(Icons.Default.ArrowBack, contentDescription = "Back", tint = c.fg)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = c.bg,
                    titleContentColor = c.fg,
                ),
            )
        },
    ) { p ->
        SubScreen(isDarkTheme) {
            // padding(p) is applied before the 16dp padding and the scroll, so the scrolling area
            // begins below the top bar.
            Column(
                modifier = Modifier
                    .padding(p)
                    .padding(16.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) lets the label take the free width, which pushes the Switch to
                    // the row's end.
                    Text("Enabled", color = c.fg, modifier = Modifier.weight(1f))
                    Switch(checked = enabled.value, onCheckedChange = { enabled.value = it })
                }
                Spacer(Modifier.height(8.dp))
                // The webhook URL is not checked by saveEnabled and may be left blank.
                OutlinedTextField(
                    value = webhookUrl.value,
                    onValueChange = { webhookUrl.value = it },
                    label = { Text("Webhook URL") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // isError uses the same parse as saveEnabled. For example, "80a" or "" gives null,
                // so the field turns red, and Save is disabled if Enabled is on. The number
                // keyboard only hints at the input type, so pasted letters still reach this state.
                OutlinedTextField(
                    value = webhookPort.value,
                    onValueChange = { webhookPort.value = it },
                    label = { Text("Webhook port") },
                    singleLine = true,
                    isError = webhookPort.value.toIntOrNull() == null,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = phoneNumberId.value,
                    onValueChange = { phoneNumberId.value = it },
                    label = { Text("Phone number ID") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The WABA ID is optional: saveEnabled ignores it.
                OutlinedTextField(
                    value = wabaId.value,
                    onValueChange = { wabaId.value = it },
                    label = { Text("WABA ID") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // PasswordVisualTransformation masks only what is displayed, and the state still
                // holds the full token.
                OutlinedTextField(
                    value = accessToken.value,
                    onValueChange = { accessToken.value = it },
                    label = { Text("Access token") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = appSecret.value,
                    onValueChange = { appSecret.value = it },
                    label = { Text("App secret") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth(),
                )
                // The verify token is masked like the two secrets above and is one of the four
                // values that must not be blank when Enabled is on.
                OutlinedTextField(
                    value = verifyToken.value,
                    onValueChange = { verifyToken.value = it },
                    label = { Text("Verify token") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Allow all users", color = c.fg, modifier = Modifier.weight(1f))
                    // Turning this off shows the allowed-users field, and turning it back on hides
                    // the field.
                    Switch(checked = allowAllUsers.value, onCheckedChange = { allowAllUsers.value = it })
                }
                // The user list only matters when not everyone is allowed
                if (!allowAllUsers.value) {
                    // The field has no singleLine, so the text may span several lines. Its text
                    // stays in state while the field is hidden and is passed to the save call
                    // either way.
                    OutlinedTextField(
                        value = allowedUsers.value,
                        onValueChange = { allowedUsers.value = it },
                        label = { Text("Allowed users") },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                Spacer(Modifier.height(16.dp))
                // SaveWhatsAppConfig runs on every recomposition and must return a () -> Unit to
                // use as onClick. It receives the MutableState holders themselves, not copies of
                // their current values.
                Button(
                    onClick = SaveWhatsAppConfig(
                        viewModel, name, onBack, enabled,
                        webhookUrl, webhookPort,
                        phoneNumberId, accessToken, appSecret,
                        verifyToken, wabaId,
                        allowAllUsers, allowedUsers
                    ),
                    enabled = saveEnabled,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text("Save")
                }
            }
        }
    }
}
