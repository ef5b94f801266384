/*
 * Wraps the back-arrow icon in a clickable icon button that runs onBack when tapped.
 */
package com.melbetor.angels.ui.screen

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun BackButton(
    onBack: () -> Unit,
    chatMuted: Color,
) {
    IconButton(onClick = onBack) {
        BackIcon(chatMuted)
    }
}
