/*
 * Closes a message's action menu, then passes the message to the copy callback.
 */
package com.melbetor.angels.ui.screen

import androidx.compose.runtime.MutableState
import com.melbetor.angels.data.ChatMessage

private fun FlatChatMessageCopyAction(
    message: ChatMessage,
    showMenu: MutableState<Boolean>,
    onCopy: (ChatMessage) -> Unit,
) {
    // Cleared first, so the menu closes even if onCopy throws.
    showMenu.value = false
    onCopy(message)
}
