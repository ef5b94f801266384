/*
 * Draws the inside of the send button from two shared states that SendAction and SendResultHandler
 * change, so it recomposes whenever either one changes.
 */
package com.melbetor.angels.feature.messenger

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
import com.melbetor.angels.ui.theme.textSecondary

// Send button content: a progress indicator while sending, otherwise the send icon,
// tinted with the accent only when there is text to send.
internal class SendButtonContent(
    private val isDarkTheme: Boolean,
    private val accent: Color,
    private val sending: MutableState<Boolean>,
    private val composerText: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
            // SendAction sets sending and SendResultHandler clears it, so the spinner shows for
            // the length of one send.
            if (sending.value) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = textSecondary(isDarkTheme),
                    strokeWidth = 2.dp
                )
            } else {
                // The isBlank check matches SendAction, which trims before its empty check, so
                // text made only of spaces stays grey and would not be sent.
                Icon(
                    Icons.Filled.Send, "Send",
                    tint = if (composerText.value
                            .isBlank()
                    ) textSecondary(isDarkTheme) else accent
                )
            }
    }
}
