/*
 * Wraps ChatSessionsBackIcon, drawn in the muted color, in an icon button that calls onBack when
 * tapped.
 */
package com.melbetor.angels.ui.screen

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Back button of the chat-sessions view. */
@Composable
fun ChatSessionsBackButton(onBack: () -> Unit, muted: Color) {
    IconButton(onClick = onBack) { ChatSessionsBackIcon(muted) }
}
