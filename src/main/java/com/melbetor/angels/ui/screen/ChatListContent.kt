/*
 * Builds the items of the chat message list for a lazy list scope, reading the shared message,
 * loading, live-step and receipt states each time it is invoked. It adds a placeholder item when
 * there are no messages, then works out the read-receipt status of the newest user message once.
 * It then emits one keyed row per message, deciding for each row its grouping, live steps and
 * receipt caption. Drawing is left to FlatChatMessage, with reply and copy callbacks.
 */
package com.melbetor.angels.ui.screen

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import com.melbetor.angels.data.ChatMessage
import com.melbetor.angels.viewmodel.AgentViewModel

/**
 * Content of the chat message `LazyColumn` in `ChatScreen`.
 *
 * Holds the state and values that `ChatScreen` hands over and renders the
 * empty-chat placeholder or one row per message.
 */
internal class ChatListContent(
    private val messagesDelegate: State<List<ChatMessage>>,
    private val chatSurface: Color,
    private val isDarkTheme: Boolean,
    private val name: String,
    private val chatFg: Color,
    private val chatMuted: Color,
    private val viewModel: AgentViewModel,
    private val isLoadingDelegate: State<Boolean>,
    private val liveStepsDelegate: State<List<String>>,
    private val chatReceiptDelegate: State<String?>,
    private val replyToMessageDelegate: MutableState<ChatMessage?>,
    private val context: Context,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Empty-state placeholder
        if (messagesDelegate.value.isEmpty()) {
            scope.item(
                content = emptyChatContent(
                    chatSurface = chatSurface, isDarkTheme = isDarkTheme,
                    name = name, chatFg = chatFg, chatMuted = chatMuted,
                )
            )
        }
        // Derive the latest user-message id from the live list for the read-receipt caption.
        val currentMessages = messagesDelegate.value
        // indexOfLast gives -1 when no message has the user role; for roles [user, assistant,
        // user] it gives 2.
        val latestUserIdx = currentMessages.indexOfLast { it.role == "user" }
        val latestUserMsgId: Long? = if (latestUserIdx >= 0) currentMessages[latestUserIdx].id else null
        // The latest user message counts as answered once a real reply (not thinking, error or warning) follows it.
        val isLatestUserAcked: Boolean = if (latestUserIdx >= 0) {
            // Only messages after the latest user message are checked; [user, "thinking"] gives
            // false, [user, a normal reply] gives true.
            currentMessages.drop(latestUserIdx + 1).any { msg ->
                msg.role != "user" &&
                    msg.content != "thinking" &&
                    !msg.content.startsWith("\u274c") &&
                    !msg.content.startsWith("\u26a0\ufe0f")
            }
        } else {
            false
        }

        // Rows are keyed by message id, so ids must be unique within the list because lazy lists
        // reject duplicate keys.
        scope.itemsIndexed(
            messagesDelegate.value,
            key = { _, msg -> msg.id },
        ) { index, msg ->
            val prevMsg = messagesDelegate.value.getOrNull(index - 1)
            // A row is grouped only when it has the same role as the previous row and neither is
            // the thinking placeholder, so the first row is never grouped.
            val isGrouped = prevMsg != null &&
                prevMsg.role == msg.role &&
                prevMsg.content != "thinking" &&
                msg.content != "thinking"
            // A null photo path becomes an empty string.
            val avatarPath = viewModel.getProfilePhotoPath(name).orEmpty()
            // Live steps appear only on the thinking placeholder while loading is on.
            val displaySteps = if (isLoadingDelegate.value && msg.content == "thinking") {
                liveStepsDelegate.value
            } else {
                emptyList()
            }
            // Only the latest user message gets a caption: the receipt state's text while loading,
            // "done" once answered, otherwise empty.
            val msgReceipt = if (msg.id == latestUserMsgId) {
                if (isLoadingDelegate.value) chatReceiptDelegate.value.orEmpty()
                else if (isLatestUserAcked) "done"
                else ""
            } else ""

            // Choosing reply writes the message into the shared reply state.
            FlatChatMessage(
                message = msg,
                agentName = name,
                grouped = isGrouped,
                isDarkTheme = isDarkTheme,
                photoPath = avatarPath,
                liveSteps = displaySteps,
                agentReceipt = msgReceipt,
                onReply = { replyToMessageDelegate.value = it },
                onCopy = copyMessageAction(context)
            )
        }
    }
}
