/*
 * Closes a message's action menu, then passes the message to the reply callback.
 */
package com.melbetor.angels.ui.screen

import androidx.compose.runtime.MutableState
import com.melbetor.angels.data.ChatMessage

private fun FlatChatMessageReplyAction(
    message: ChatMessage,
    showMenu: MutableState<Boolean>,
    onReply: (ChatMessage) -> Unit,
) {
    // Cleared before the callback, so the menu closes even if onReply throws.
    showMenu.value = false
    onReply(message)
}
