/*
 * Adds a suspending send to the messenger view model: it posts text through the repository and
 * reports the outcome both as user feedback and through onDone.
 */
package com.melbetor.angels.viewmodel

import com.melbetor.angels.data.AgentRepository

suspend fun MessengerViewModel.sendMessageAndReport(
    repo: AgentRepository,
    chatId: String,
    text: String,
    onDone: (Boolean) -> Unit,
) {
    // fold splits transport failures from responses the server rejected; both paths end with
    // onDone(false).
    repo.sendMessengerMessage(chatId, text).fold(
        onSuccess = { response ->
            if (response.success) {
                // Append the sent message to its chat, if still open, unless it is already listed
                response.message?.let { sent ->
                    if (openChat.value?.id == chatId && _messages.value.none { it.id == sent.id }) {
                        _messages.value = _messages.value + sent
                    }
                }
                // A successful send may still carry a warning, which is surfaced as queued
                // feedback.
                if (response.warning.isNotBlank()) {
                    _feedback.value = "Queued: ${response.warning}"
                }
                refreshChats()
                onDone(true)
            } else {
                // A blank server error falls back to a generic message.
                _feedback.value = if (response.error.isBlank()) "Could not send message" else response.error
                onDone(false)
            }
        },
        onFailure = { error ->
            _feedback.value = error.message ?: "Could not send message"
            onDone(false)
        },
    )
}
