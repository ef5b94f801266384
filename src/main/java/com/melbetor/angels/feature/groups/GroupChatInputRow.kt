/*
 * Renders a message row for a group chat: a single-line text field plus a send icon button, both
 * wired to the same sendMessage call. The caller owns all state through the MutableState
 * parameters, so the typed text, the in-flight sending flag and the current group and topic are
 * read and written here but kept elsewhere. While a post runs, sending is true, which disables the
 * button and swaps its icon until the coroutine resets the flag.
 */
package com.melbetor.angels.feature.groups

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melbetor.angels.data.AgentRepository
import com.melbetor.angels.data.GroupSummary
import com.melbetor.angels.data.GroupTopic
import com.melbetor.angels.ui.screen.SubColors
import com.melbetor.angels.ui.theme.green

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Reads the selected group and topic values at the moment of each send, so switching group
 * afterwards does not redirect a post already started.
 */
@Composable
@Suppress("LambdaParameterName")
internal fun GroupChatInputRow(
    colors: SubColors,
    messageInput: MutableState<String>,
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    selectedGroup: MutableState<GroupSummary?>,
    selectedTopic: MutableState<GroupTopic?>,
    primaryServer: ServerConfigData?
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The keyboard Send action is not gated the way the button is, so blank or repeated sends
        // from the keyboard are stopped only by the early returns in sendMessage.
        OutlinedTextField(
            value = messageInput.value,
            onValueChange = { messageInput.value = it },
            modifier = Modifier.weight(1f),
            placeholder = { Text("Message…", fontSize = 14.sp, color = colors.subtle) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
            keyboardActions = KeyboardActions(
                onSend = {
                    sendMessage(
                        messageInput = messageInput,
                        sending = sending,
                        selectedGroup = selectedGroup.value,
                        selectedTopic = selectedTopic.value,
                        primaryServer = primaryServer,
                        scope = scope
                    )
                }
            ),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = colors.subtle,
                unfocusedBorderColor = colors.subtle,
                cursorColor = colors.fg,
                focusedTextColor = colors.fg,
                unfocusedTextColor = colors.fg
            )
        )
        Spacer(Modifier.width(8.dp))
        // Enabled only with non-blank text and no post in flight; for example, input "  " keeps
        // the button disabled.
        IconButton(
            onClick = {
                sendMessage(
                    messageInput = messageInput,
                    sending = sending,
                    selectedGroup = selectedGroup.value,
                    selectedTopic = selectedTopic.value,
                    primaryServer = primaryServer,
                    scope = scope
                )
            },
            enabled = messageInput.value.isNotBlank() && !sending.value
        ) {
            // Tint follows the same condition as enabled, so the icon is green exactly when a tap
            // would send.
            Icon(
                imageVector = if (sending.value) Icons.Default.HourglassEmpty else Icons.Default.Send,
                contentDescription = "Send",
                tint = if (messageInput.value.isNotBlank() && !sending.value) green else colors.subtle
            )
        }
    }
}

/**
 * The same send as GroupChatScreen's: the trimmed text goes to the selected topic, or "general",
 * and the input clears at once (a failed post puts the text back into an input still empty); the
 * message shows when the poll returns it.
 */
internal fun sendMessage(
    messageInput: MutableState<String>,
    sending: MutableState<Boolean>,
    selectedGroup: GroupSummary?,
    selectedTopic: GroupTopic?,
    primaryServer: ServerConfigData?,
    scope: CoroutineScope,
) {
    // Trimming means "  hi " posts as "hi", while whitespace-only input trims to "" and returns on
    // the next line.
    val text = messageInput.value.trim()
    // Guards the double call when both the keyboard action and the button fire, since sending is
    // still true from the first.
    if (text.isBlank() || sending.value) return
    // With no group or no server it returns before anything is cleared, so the typed text stays in
    // the field.
    val group = selectedGroup ?: return
    val server = primaryServer ?: return
    // Sending is set before the input is cleared and the coroutine starts, so any send arriving
    // during the post returns early.
    sending.value = true
    messageInput.value = ""
    scope.launch(Dispatchers.IO) {
        // A repository is built for each send from the server's url and key.
        val posted = AgentRepository(server.url, server.apiKey).postGroupMessage(group.id, text, selectedTopic?.id ?: "general")
        // A failed result gives null from getOrNull, so both a failure and a success value other
        // than true put the text back.
        if (posted.getOrNull()?.success != true && messageInput.value.isEmpty()) messageInput.value = text
        // Reset after the post either way, re-enabling the button.
        sending.value = false
    }
}
