package com.melbetor.angels.feature.messenger

import androidx.compose.runtime.MutableState
import com.melbetor.angels.data.MessengerChat
import com.melbetor.angels.viewmodel.MessengerViewModel

// Sends the trimmed composer text unless it is empty or a send is running.
// The field is cleared right away; SendResultHandler restores it on failure.
internal class SendAction(
    private val viewModel: MessengerViewModel,
    private val chat: MessengerChat,
    private val composerText: MutableState<String>,
    private val sending: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        val text = composerText.value.trim()
        // The sending flag blocks a second send while one is pending, and whitespace-only text is
        // never sent.
        if (text.isNotEmpty() && !sending.value) {
            sending.value = true
            // The trimmed text, not the raw input, is what gets restored on failure.
            composerText.value = ""
            viewModel.sendMessage(chat.id, text, SendResultHandler(text, sending, composerText))
        }
    }
}
