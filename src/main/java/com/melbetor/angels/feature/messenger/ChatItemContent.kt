package com.melbetor.angels.feature.messenger

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.melbetor.angels.data.MessengerChat
import com.melbetor.angels.data.MessengerMessage
import com.melbetor.angels.viewmodel.MessengerViewModel
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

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
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        items: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(
            composer,
            "C738@29974L1121:MessengerScreens.kt#o0rbmy"
        )
        var dirty = changed
        // When the caller passed no change information for index, ask the composer whether index
        // differs from the previous run.
        if ((changed and 0x70) == 0) {
            dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
        }
        // Skip only when the change bits show nothing changed and the composer allows skipping;
        // the row then keeps its previous content.
        if ((dirty and 0x2d1) == 0x90 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    1295631026,
                    dirty,
                    -1,
                    "com.melbetor.angels.feature.messenger.MessengerChatView.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MessengerScreens.kt:727)"
                )
            }
            val msg = messages.value[index]
            val prev = if (index > 0) messages.value[index - 1] else null
            // The first item always starts a new day, so the list opens with a separator.
            val newDay = prev == null || !sameDay(prev.createdAt, msg.createdAt)
            // Grouping needs the same day, direction and sender and a difference under 7 minutes:
            // a difference of 6 groups, 7 does not.
            val grouped = prev != null && !newDay &&
                prev.direction == msg.direction &&
                prev.senderId == msg.senderId &&
                timeDiffMinutes(prev.createdAt, msg.createdAt) < 7L

            composer.startReplaceableGroup(1165119610)
            sourceInformation(composer, "736@29877L54")
            // A blank createdAt gets no separator even when it counts as a new day.
            if (newDay && msg.createdAt.isNotBlank()) {
                DaySeparator(dayLabel(msg.createdAt), isDarkTheme, composer, 0)
            }
            composer.endReplaceableGroup()

            val armed = armedRetryId.value == msg.id
            val toggleArmed = ArmedRetryToggle(viewModel, armedRetryId)
            // Only the latest inbound message shows a status, and typing takes precedence over any
            // ack.
            val status = if (msg.id != lastInboundId) {
                ""
            } else {
                when {
                    agentTyping -> "typing"
                    msg.agentAck == "replied" -> "replied"
                    msg.agentAck == "seen" -> "seen"
                    else -> ""
                }
            }

            FlatMessageRow(
                msg, chat, grouped, isDarkTheme, connectorReady,
                armed, toggleArmed, status, composer, 0, 0,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
