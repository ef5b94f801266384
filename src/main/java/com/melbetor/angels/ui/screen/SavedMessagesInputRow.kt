/*
 * Renders a message input row: a rounded multi-line field bound to the caller's inputText state,
 * next to a round send button. The keyboard Send action and the button run the same sequence: trim
 * the text, refuse if it is blank or a send is already running, set sending, then in the caller's
 * scope clear the error and post the text with sendMessage. On success the field is cleared,
 * sending is reset and loadSavedMessages refreshes messages. On failure it stores the exception
 * message or a fallback text. Every piece of state is owned by the caller, so the row keeps
 * nothing of its own between recompositions.
 */
package com.melbetor.angels.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melbetor.angels.data.SavedMessage
import com.melbetor.angels.data.Settings
import com.melbetor.angels.ui.theme.Gray200
import com.melbetor.angels.ui.theme.Gray300
import com.melbetor.angels.ui.theme.Gray600
import com.melbetor.angels.ui.theme.Gray700
import com.melbetor.angels.ui.theme.Gray900
import com.melbetor.angels.ui.theme.LocalAccent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Input row: multi-line text field (up to 4 lines) and a send button. */
@Composable
internal fun SavedMessagesInputRow(
    isDarkTheme: Boolean,
    fg: Color,
    inputText: MutableState<String>,
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    errorMsg: MutableState<String?>,
    settings: Settings,
    messages: MutableState<List<SavedMessage>>,
    muted: Color,
) {
    // The field takes all width left over through weight(1f), while the button stays a fixed 44dp,
    // so long text never pushes the button off screen.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Container colours are the same focused and unfocused, so focus is shown only by the
        // border changing shade, and the cursor follows the theme accent.
        val inputColors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = fg,
            unfocusedTextColor = fg,
            focusedContainerColor = if (isDarkTheme) Gray900 else Color(0xFFF1F1F3),
            unfocusedContainerColor = if (isDarkTheme) Gray900 else Color(0xFFF1F1F3),
            focusedBorderColor = if (isDarkTheme) Gray600 else Gray300,
            unfocusedBorderColor = if (isDarkTheme) Gray700 else Gray200,
            cursorColor = LocalAccent.current,
        )
        // With singleLine false and maxLines 4 the field grows up to four lines and then scrolls
        // inside, and the keyboard action key is set to Send, which runs the onSend block below.
        OutlinedTextField(
            value = inputText.value,
            onValueChange = { inputText.value = it },
            modifier = Modifier.weight(1f),
            textStyle = LocalTextStyle.current.copy(fontSize = 14.sp),
            placeholder = {
                Text(SavedMessagesTexts.saved_my_note_placeholder, color = muted, fontSize = 14.sp)
            },
            colors = inputColors,
            singleLine = false,
            maxLines = 4,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
            keyboardActions = KeyboardActions(onSend = {
                val t = inputText.value.trim()
                if (t.isNotBlank() && !sending.value) {
                    // Trim and check run before launching, so the coroutine sends the trimmed text
                    // captured here, and edits made while it is in flight are not included. Sending
                    // is set here too, so a second tap before the coroutine runs is refused.
                    sending.value = true
                    scope.launch {
                        // The previous error is cleared before each attempt, so a stale message is
                        // not left showing while a retry runs.
                        errorMsg.value = null
                        // A server URL that is empty or only spaces is passed as null rather than
                        // as the blank string.
                        sendMessage(settings.serverUrl.ifBlank { null }, settings.apiKey, NoteVaultRequest(text = t))
                            .onSuccess {
                                // The field is cleared only on success, so after a failure the
                                // user's text is still there to retry.
                                inputText.value = ""
                                // Sending is reset before the reload, so the button comes back as
                                // soon as the save succeeds.
                                sending.value = false
                                loadSavedMessages(settings.serverUrl.ifBlank { null }, settings.apiKey, messages)
                            }
                            .onFailure {
                                sending.value = false
                                // An exception without a message falls back to the fixed
                                // save-failed text.
                                errorMsg.value = it.message ?: SavedMessagesTexts.saved_save_failed
                            }
                    }
                }
            }),
            shape = RoundedCornerShape(24.dp),
        )
        Spacer(Modifier.width(8.dp))
        // Recomputed on every recomposition, so text such as "   " trims to "" and leaves the
        // button disabled; onClick still repeats the check in case a tap arrives before the next
        // recomposition.
        val canSend = inputText.value.trim().isNotBlank() && !sending.value
        FilledIconButton(
            onClick = {
                val t = inputText.value.trim()
                if (t.isNotBlank() && !sending.value) {
                    // Set before launching, as in the keyboard path, so a second tap before the
                    // coroutine starts is refused.
                    sending.value = true
                    // The trimmed text captured in t is what gets sent, so edits made while the
                    // request is in flight are not included.
                    scope.launch {
                        errorMsg.value = null
                        sendMessage(settings.serverUrl.ifBlank { null }, settings.apiKey, NoteVaultRequest(text = t))
                            .onSuccess {
                                inputText.value = ""
                                sending.value = false
                                loadSavedMessages(settings.serverUrl.ifBlank { null }, settings.apiKey, messages)
                            }
                            .onFailure {
                                sending.value = false
                                errorMsg.value = it.message ?: SavedMessagesTexts.saved_save_failed
                            }
                    }
                }
            },
            enabled = canSend,
            modifier = Modifier.size(44.dp),
            shape = RoundedCornerShape(22.dp),
            colors = IconButtonDefaults.filledIconButtonColors(
                containerColor = LocalAccent.current,
            ),
        ) {
            // Progress spinner while a send is in flight, otherwise the send icon
            if (sending.value) {
                // The 20dp spinner replaces the icon inside the 44dp button, so the button keeps
                // its size while a send is in flight.
                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            } else {
                Icon(Icons.Filled.Send, contentDescription = null)
            }
        }
    }
}
