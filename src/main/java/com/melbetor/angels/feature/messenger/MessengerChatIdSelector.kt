package com.melbetor.angels.feature.messenger

import com.melbetor.angels.data.MessengerChat

// Item key for the chat list: the chat id.
internal object MessengerChatIdSelector : (MessengerChat) -> Any {
    /**
     * Chat ids must be unique within the list because they serve as item keys.
     */
    override fun invoke(chat: MessengerChat): Any = chat.id
}
