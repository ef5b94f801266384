/*
 * Returns a callback that writes the chosen message into the shared reply-to state.
 */
package com.melbetor.angels.ui.screen

import androidx.compose.runtime.MutableState
import com.melbetor.angels.data.ChatMessage

internal fun replyToMessageSetter(
    replyToMessage: MutableState<ChatMessage?>
): (ChatMessage) -> Unit = { msg -> replyToMessage.value = msg }
