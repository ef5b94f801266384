/*
 * Renders the editing form for the WhatsApp Cloud API settings as a vertically scrolling column.
 * Every editable value lives in a MutableState that the caller owns and passes in. Each text field
 * writes what the user types straight into its state. The enabled flag decides whether the Meta
 * config fields and the user-access section are composed at all. The Save button builds its click
 * handler from SaveWhatsAppConfig using the same state objects, so a save sees whatever the fields
 * hold at that moment.
 */
package com.melbetor.angels.feature.whatsapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melbetor.angels.data.WhatsAppCloudResponse
import com.melbetor.angels.ui.screen.SubColors
import com.melbetor.angels.ui.screen.fieldColors
import com.melbetor.angels.ui.theme.Green
import com.melbetor.angels.viewmodel.AgentViewModel

// ================================================================
//  WhatsApp Cloud API VIEW SUB-SCREEN
//  Shows the config fields for editing
// ================================================================
internal class WhatsAppCloudViewSubScreenContent(
    val paddingValues: PaddingValues,
    val colors: SubColors,
    val isDarkTheme: Boolean,
    val saveEnabled: Boolean,
    val data: WhatsAppCloudResponse,
    val enabled: MutableState<Boolean>,
    val webhookUrl: MutableState<String>,
    val webhookPort: MutableState<String>,
    val phoneNumberId: MutableState<String>,
    val wabaId: MutableState<String>,
    val accessToken: MutableState<String>,
    val appSecret: MutableState<String>,
    val verifyToken: MutableState<String>,
    val allowAllUsers: MutableState<Boolean>,
    val allowedUsers: MutableState<String>,
    val viewModel: AgentViewModel,
    val name: String,
    val onBack: () -> Unit,
) {
    /**
     * Declared as an operator extension on ColumnScope, so a caller runs it with plain call syntax
     * on an instance, such as content(), from inside a ColumnScope; the body still builds its own
     * Column.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // The caller's paddingValues are applied first and the fixed 16dp second, so the two add
        // up. Scrolling is applied after both paddings, which keeps the padding outside the
        // scrolled content. spacedBy(14.dp) puts a 14dp gap between every pair of direct children.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {

            // Enabled toggle
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                color = colors.surface
            ) {
                // The toggle row gets the enabled MutableState itself, not a copy of its value.
                // The check below reads enabled.value during composition, so a change to it
                // recomposes this block and shows or hides the config fields.
                EnabledToggleRow(data, colors, enabled)
            }

            // When this is false, the fields below leave composition, but their MutableState
            // objects keep their text. The Save handler is still built from them, so hidden values
            // are passed to it as well.
            if (enabled.value) {

                // ── Meta WhatsApp Business Config ──
                Text(
                    "META CONFIG",
                    color = colors.muted,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
                )

                // The raw input is written back with no trimming or checking, so leading or
                // trailing spaces are stored as typed.
                OutlinedTextField(
                    value = webhookUrl.value,
                    onValueChange = { webhookUrl.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { WebhookUrlLabel(colors) },
                    placeholder = { WebhookUrlPlaceholder(colors) },
                    singleLine = true,
                    colors = fieldColors(isDarkTheme)
                )

                // The port is kept as a String and this field does not filter characters, so
                // non-digit input is stored unchanged; any conversion has to happen after this
                // screen.
                OutlinedTextField(
                    value = webhookPort.value,
                    onValueChange = { webhookPort.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { WebhookPortLabel(colors) },
                    placeholder = { WebhookPortPlaceholder(colors) },
                    singleLine = true,
                    colors = fieldColors(isDarkTheme)
                )

                // Unlike the two webhook fields, this one has a label but no placeholder.
                OutlinedTextField(
                    value = phoneNumberId.value,
                    onValueChange = { phoneNumberId.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { PhoneNumberIdLabel(colors) },
                    singleLine = true,
                    colors = fieldColors(isDarkTheme)
                )

                // The WABA id gets the same single-line, unchecked handling as the phone number
                // id.
                OutlinedTextField(
                    value = wabaId.value,
                    onValueChange = { wabaId.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { WabaIdLabel(colors) },
                    singleLine = true,
                    colors = fieldColors(isDarkTheme)
                )

                // PasswordVisualTransformation only masks what is drawn on screen;
                // accessToken.value still holds the plain text that is passed to the save handler.
                OutlinedTextField(
                    value = accessToken.value,
                    onValueChange = { accessToken.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { AccessTokenLabel(colors) },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                    colors = fieldColors(isDarkTheme)
                )

                // The app secret is masked the same way, and its state also holds the unmasked
                // text.
                OutlinedTextField(
                    value = appSecret.value,
                    onValueChange = { appSecret.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { AppSecretLabel(colors) },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                    colors = fieldColors(isDarkTheme)
                )

                // The verify token is the third masked field and is stored the same way as the two
                // above.
                OutlinedTextField(
                    value = verifyToken.value,
                    onValueChange = { verifyToken.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { VerifyTokenLabel(colors) },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                    colors = fieldColors(isDarkTheme)
                )

                // ── Access Scope ──
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    color = colors.surface
                ) {
                    // Both access-scope states are handed to AllowUsersSection together, and they
                    // reach the save handler as its last two arguments.
                    AllowUsersSection(
                        isDarkTheme, colors,
                        allowAllUsers, allowedUsers
                    )
                }
            }

            // Because spacedBy also applies around this spacer, the gap between the last item
            // above and the Save button is 14 + 8 + 14 = 36dp.
            Spacer(Modifier.height(8.dp))

            // Save button
            Button(
                onClick = SaveWhatsAppConfig(
                    viewModel, name, onBack, enabled,
                    webhookUrl, webhookPort,
                    phoneNumberId, accessToken, appSecret,
                    verifyToken, wabaId,
                    allowAllUsers, allowedUsers
                ),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                enabled = saveEnabled,
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Green
                )
            ) {
                // The Button's enabled flag comes only from saveEnabled, which the caller
                // computes. SaveWhatsAppConfig is called again on every recomposition to produce
                // the onClick lambda. Its arguments are positional, with wabaId placed after
                // verifyToken, so their order has to match that function's parameter order.
                SaveButtonLabel()
            }
        }
    }
}
