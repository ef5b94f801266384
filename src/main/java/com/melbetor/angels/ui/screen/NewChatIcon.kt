/*
 * Draws the filled plus icon, tinted with the given muted color.
 */
package com.melbetor.angels.ui.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun NewChatIcon(chatMuted: Color) {
    // The content description lets screen readers announce the icon as New chat.
    Icon(Icons.Filled.Add, contentDescription = "New chat", tint = chatMuted)
}
