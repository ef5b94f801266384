/*
 * Draws the inside of the send button. While a prompt is sending or a session is starting, it
 * shows a small spinner. Otherwise it shows a send icon whose tint shows whether the draft holds
 * any text. The spinner and the active icon use black in dark theme and white in light theme.
 */
package com.melbetor.angels.feature.coding

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class SendButtonContent(
    private val isDarkTheme: Boolean,
    private val muted: Color,
    private val sendingDelegate: MutableState<Boolean>,
    private val sessionStartingDelegate: MutableState<Boolean>,
    private val draftDelegate: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        // Either flag alone is enough to replace the icon with the spinner.
        if (sendingDelegate.value || sessionStartingDelegate.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = if (isDarkTheme) Color.Black else Color.White,
                strokeWidth = 2.dp
            )
        } else {
            Icon(
                imageVector = Icons.Default.Send,
                contentDescription = "Send",
                tint = if (draftDelegate.value.isNotBlank()) {
                    if (isDarkTheme) Color.Black else Color.White
                } else {
                    muted
                }
            )
        }
    }
}
