/*
 * Callable that looks up a chat by id in the view model's current chat list, opens it if it is
 * found, and switches to the messenger tab.
 */
package com.melbetor.angels

import androidx.compose.runtime.MutableState

import com.melbetor.angels.viewmodel.MessengerViewModel

internal class OpenMessengerChat(
    private val messengerViewModel: MessengerViewModel,
    private val currentTab: MutableState<String>
) : (String) -> Unit {
    override fun invoke(chatId: String) {
        val chat = messengerViewModel.chats.value.firstOrNull { it.id == chatId }
        // An id with no matching chat opens nothing, but the tab still changes.
        if (chat != null) messengerViewModel.openChat(chat)
        currentTab.value = "messenger"
    }
}
