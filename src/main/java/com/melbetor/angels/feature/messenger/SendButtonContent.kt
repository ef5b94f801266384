package com.melbetor.angels.feature.messenger

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.melbetor.angels.ui.theme.textSecondary
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

// Send button content: a progress indicator while sending, otherwise the send icon,
// tinted with the accent only when there is text to send.
internal class SendButtonContent(
    private val isDarkTheme: Boolean,
    private val accent: Color,
    private val sending: MutableState<Boolean>,
    private val composerText: MutableState<String>,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        sourceInformation(
            composer,
            "C:MessengerScreens.kt#o0rbmy"
        )
        // Skip when the change bits show nothing changed and the composer allows skipping; the
        // content reads only captured state.
        if ((changed and 0xb) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    1689057806, changed, -1,
                    "com.melbetor.angels.feature.messenger.MessengerChatView.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MessengerScreens.kt:805)",
                )
            }
            // Each branch has its own group, so switching between spinner and icon replaces the
            // content rather than reusing it.
            if (sending.value) {
                composer.startReplaceableGroup(1165122628)
                sourceInformation(composer, "805@32823L114")
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = textSecondary(isDarkTheme),
                    strokeWidth = 2.dp
                )
                composer.endReplaceableGroup()
            } else {
                composer.startReplaceableGroup(1165122764)
                sourceInformation(composer, "806@32959L123")
                Icon(
                    Icons.Filled.Send, "Send",
                    tint = if (composerText.value
                            .isBlank()
                    ) textSecondary(isDarkTheme) else accent
                )
                composer.endReplaceableGroup()
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
