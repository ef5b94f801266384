/*
 * Draws the filled back-arrow icon, tinted with the given muted color.
 */
package com.melbetor.angels.ui.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun BackIcon(chatMuted: Color) {
    // The content description lets screen readers announce the icon as Back.
    Icon(Icons.Filled.ArrowBack, contentDescription = "Back", tint = chatMuted)
}
