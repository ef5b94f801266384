package com.melbetor.angels.feature.secretary

import com.melbetor.angels.data.SecretaryAction

/** Per-row "open this chat", invoked with the owning chat id. */
internal class OpenChatAction(
    private val onOpenChat: (String) -> Unit,
    private val action: SecretaryAction,
) : () -> Unit {
    override fun invoke() {
        // Passes the action's chatId, not its own id, to the callback.
        onOpenChat(action.chatId)
    }
}
