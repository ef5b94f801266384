/*
 * Renders one row of a chat's message list at the given index, reading the shared messages state.
 * Each row compares itself with the previous message to decide on a day separator and on grouping.
 * It checks the shared armedRetryId to see whether it is armed for retry, then passes a status
 * label to FlatMessageRow.
 */
package com.melbetor.angels.feature.messenger

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.melbetor.angels.data.MessengerChat
import com.melbetor.angels.data.MessengerMessage
import com.melbetor.angels.viewmodel.MessengerViewModel

// Content of one chat list row: a day separator before the first message of a day,
// then the message row. Consecutive messages of the same direction and sender
// less than 7 minutes apart are grouped.
internal class ChatItemContent(
    private val isDarkTheme: Boolean,
    private val chat: MessengerChat,
    private val connectorReady: Boolean,
    private val lastInboundId: String?,
    private val agentTyping: Boolean,
    private val messages: State<List<MessengerMessage>>,
    private val armedRetryId: MutableState<String?>,
    private val viewModel: MessengerViewModel,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
            val msg = messages.value[index]
            val prev = if (index > 0) messages.value[index - 1] else null
            // Index 0 has no previous message, so the first row always starts a new day.
            val newDay = prev == null || !sameDay(prev.createdAt, msg.createdAt)
            // Grouping requires the same day first. For example, the same sender 6 minutes apart
            // is grouped, but 7 minutes apart is not.
            val grouped = prev != null && !newDay &&
                prev.direction == msg.direction &&
                prev.senderId == msg.senderId &&
                timeDiffMinutes(prev.createdAt, msg.createdAt) < 7L

            // A new day with a blank createdAt still shows no separator.
            if (newDay && msg.createdAt.isNotBlank()) {
                DaySeparator(dayLabel(msg.createdAt), isDarkTheme)
            }

            val armed = armedRetryId.value == msg.id
            val toggleArmed = ArmedRetryToggle(viewModel, armedRetryId)
            // Only the row whose id equals lastInboundId gets a status, and every other row passes
            // an empty string.
            val status = if (msg.id != lastInboundId) {
                ""
            } else {
                // Typing takes precedence over any agentAck, and replied takes precedence over
                // seen.
                when {
                    agentTyping -> "typing"
                    msg.agentAck == "replied" -> "replied"
                    msg.agentAck == "seen" -> "seen"
                    else -> ""
                }
            }

            FlatMessageRow(
                msg, chat, grouped, isDarkTheme, connectorReady,
                armed, toggleArmed, status,
            )
    }
}
