/*
 * Renders the coding chat's input row: a text field that grows with the draft and a round send
 * button beside it. Every session, folder-picker and provider value comes in as a parameter and
 * leaves through a callback, and all of them are handed unchanged to sendDraft to build the send
 * action. The button's colours follow the flags: a blank draft or an active send dims the
 * background, while a blank draft, sending or session starting dims the icon. Example: draft "hi",
 * not sending, session starting gives an accent background, a muted icon and a disabled button.
 * While sending, the icon becomes Stop.
 */
package com.melbetor.angels.feature.coding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowUpward
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.melbetor.angels.data.AgentRepository
import com.melbetor.angels.data.CodingDirectory
import com.melbetor.angels.data.CodingProvider

import kotlinx.coroutines.CoroutineScope

/**
 * Message composer row. The caller owns all of its state, and every change goes back through the
 * callbacks. Bottom alignment keeps the button beside the last line as the field grows.
 */
@Composable
internal fun CodingComposer(
    draft: String,
    onDraftChange: (String) -> Unit,
    providerLoading: Boolean,
    sending: Boolean,
    sessionStarting: Boolean,
    repository: AgentRepository,
    scope: CoroutineScope,
    projectPath: String,
    onErrorChange: (String?) -> Unit,
    onShowFolderPickerChange: (Boolean) -> Unit,
    onHomePathChange: (String) -> Unit,
    onDirectoryLoadingChange: (Boolean) -> Unit,
    onDirectoryErrorChange: (String?) -> Unit,
    onDirectoryPathChange: (String) -> Unit,
    onParentPathChange: (String?) -> Unit,
    onDirectoriesChange: (List<CodingDirectory>) -> Unit,
    onProvidersChange: (List<CodingProvider>) -> Unit,
    onSelectedProviderChange: (String) -> Unit,
    messages: List<CodingMessage>,
    onMessagesChange: (List<CodingMessage>) -> Unit,
    nextMessageId: () -> Long,
    onStreamingAssistantId: (Long) -> Unit,
    getSessionId: () -> String?,
    onSessionIdChange: (String) -> Unit,
    onActivityChange: (String?) -> Unit,
    onLastSeqChange: (Int) -> Unit,
    accent: Color,
    muted: Color,
    isDarkTheme: Boolean,
) = Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp), verticalAlignment = Alignment.Bottom) {
    // Typing is blocked while providers load. The field grows from one line up to five, then
    // scrolls.
    OutlinedTextField(
        draft,
        onDraftChange,
        Modifier.weight(1f),
        enabled = !providerLoading,
        placeholder = { Text("Message") },
        singleLine = false,
        maxLines = 5,
        minLines = 1,
        shape = RoundedCornerShape(18.dp),
    )
    // The 7dp gap is fixed, and the field's weight of 1 takes whatever width remains after the gap
    // and the 46dp button.
    Spacer(Modifier.width(7.dp))
    // sendDraft builds the click handler at each composition. The { draft } getter reads this
    // composition's draft text. The button is enabled only when the draft is non-blank and neither
    // a send nor a session start is in progress.
    IconButton(onClick = sendDraft(
        draft, sending, sessionStarting, { draft }, repository, scope, projectPath, onDraftChange, onErrorChange, onShowFolderPickerChange, onHomePathChange, onDirectoryLoadingChange, onDirectoryErrorChange, onDirectoryPathChange, onParentPathChange, onDirectoriesChange, onProvidersChange, onSelectedProviderChange, messages, onMessagesChange, nextMessageId, onStreamingAssistantId, getSessionId, onSessionIdChange, onActivityChange, onLastSeqChange
    ), modifier = Modifier.size(46.dp).background(if (draft.isBlank() || sending) muted.copy(alpha = 0.18f) else accent, RoundedCornerShape(23.dp)), enabled = draft.isNotBlank() && !sending && !sessionStarting, content = {
        Icon(if (sending) Icons.Rounded.Stop else Icons.Rounded.ArrowUpward, if (sending) "Stop" else "Send", tint = if (draft.isBlank() || sending || sessionStarting) muted else if (isDarkTheme) Color.White else Color.Black, modifier = Modifier.size(21.dp))
    })
}
