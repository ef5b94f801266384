/*
 * Provides the header, field labels and save action of the WhatsApp Cloud API form. The form's
 * values sit in MutableState holders owned by the caller. The switch writes one of them directly,
 * and the save lambda reads all of them only when it runs. It therefore sends the latest edits as
 * one WhatsAppCloudRequest through the view model and then goes back.
 */
package com.melbetor.angels.feature.whatsapp

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbetor.angels.data.WhatsAppCloudRequest
import com.melbetor.angels.data.WhatsAppCloudResponse
import com.melbetor.angels.ui.screen.SubColors
import com.melbetor.angels.viewmodel.AgentViewModel

/** Title, running state and the switch that turns the Cloud API transport on. */
@Composable
internal fun EnabledToggleRow(data: WhatsAppCloudResponse, colors: SubColors, enabled: MutableState<Boolean>) {
    Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("WhatsApp Cloud API", color = colors.fg, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            // The state comes from the server's data, not from the switch, so toggling leaves this
            // text as it is.
            Text(if (data.running) "Running" else "Stopped", color = colors.muted, fontSize = 11.sp)
        }
        // Only the holder changes; nothing reaches the server until the save action runs.
        Switch(checked = enabled.value, onCheckedChange = { enabled.value = it })
    }
}

@Composable internal fun WebhookUrlLabel(colors: SubColors) = Text("Webhook URL", color = colors.muted)
/**
 * An example shown only while the field is empty; it is never stored.
 */
@Composable internal fun WebhookUrlPlaceholder(colors: SubColors) = Text("https://example.com/webhook", color = colors.muted)
@Composable internal fun WebhookPortLabel(colors: SubColors) = Text("Webhook port", color = colors.muted)
/**
 * Matches the port saved when the field is not a number: "abc" saves as 8090, while a typed "9000"
 * saves as 9000.
 */
@Composable internal fun WebhookPortPlaceholder(colors: SubColors) = Text("8090", color = colors.muted)
@Composable internal fun PhoneNumberIdLabel(colors: SubColors) = Text("Phone number ID", color = colors.muted)
@Composable internal fun WabaIdLabel(colors: SubColors) = Text("WABA ID", color = colors.muted)
@Composable internal fun AccessTokenLabel(colors: SubColors) = Text("Access token", color = colors.muted)
@Composable internal fun AppSecretLabel(colors: SubColors) = Text("App secret", color = colors.muted)
@Composable internal fun VerifyTokenLabel(colors: SubColors) = Text("Verify token", color = colors.muted)
/**
 * Takes no colours, so the button's own content colour applies.
 */
@Composable internal fun SaveButtonLabel() = Text("Save", fontWeight = FontWeight.Bold)

/**
 * The save action for the form's holders, read when it runs. Switched on, the agent's transport is
 * the Cloud API; off, it goes back to the paired WhatsApp bridge. A port that is not a number
 * saves as 8090.
 */
internal fun SaveWhatsAppConfig(
    viewModel: AgentViewModel,
    name: String,
    onBack: () -> Unit,
    enabled: MutableState<Boolean>,
    webhookUrl: MutableState<String>,
    webhookPort: MutableState<String>,
    phoneNumberId: MutableState<String>,
    accessToken: MutableState<String>,
    appSecret: MutableState<String>,
    verifyToken: MutableState<String>,
    wabaId: MutableState<String>,
    allowAllUsers: MutableState<Boolean>,
    allowedUsers: MutableState<String>,
): () -> Unit = {
    viewModel.saveWhatsAppCloud(
        name,
        WhatsAppCloudRequest(
            transport = if (enabled.value) "whatsapp-cloud" else "whatsapp",
            webhookUrl = webhookUrl.value,
            webhookPort = webhookPort.value.toIntOrNull() ?: 8090,
            phoneNumberId = phoneNumberId.value,
            accessToken = accessToken.value,
            appSecret = appSecret.value,
            verifyToken = verifyToken.value,
            wabaId = wabaId.value,
            allowAllUsers = allowAllUsers.value,
            allowedUsers = allowedUsers.value,
        ),
    )
    onBack()
}
