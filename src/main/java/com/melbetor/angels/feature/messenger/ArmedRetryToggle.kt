package com.melbetor.angels.feature.messenger

import androidx.compose.runtime.MutableState
import com.melbetor.angels.data.MessengerMessage
import com.melbetor.angels.viewmodel.MessengerViewModel

// Toggles armedRetryId: the first tap arms a message, a second tap on the same message retries it.
internal class ArmedRetryToggle(
    private val viewModel: MessengerViewModel,
    private val armedRetryId: MutableState<String?>,
) : (MessengerMessage) -> Unit {
    /**
     * A tap on a different message only moves the arm; a retry needs two taps on the same id.
     */
    override fun invoke(msg: MessengerMessage) {
        if (armedRetryId.value == msg.id) {
            armedRetryId.value = null
            viewModel.retryMessage(msg.id)
        } else {
            armedRetryId.value = msg.id
        }
    }
}
