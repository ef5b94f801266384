/*
 * Draws the filled menu icon, tinted with the given muted color.
 */
package com.melbetor.angels.ui.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun SessionsIcon(chatMuted: Color) {
    // The content description lets screen readers announce the icon as Sessions.
    Icon(Icons.Filled.Menu, contentDescription = "Sessions", tint = chatMuted)
}
