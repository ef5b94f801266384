package com.melbetor.angels.feature.messenger

import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import com.melbetor.angels.data.MessengerChat
import com.melbetor.angels.ui.theme.textSecondary
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

// Decoration of the composer text field: shows a placeholder while the field is empty.
internal class ComposerPlaceholder(
    private val chat: MessengerChat,
    private val isDarkTheme: Boolean,
    private val composerText: MutableState<String>,
) : Function3<(Composer, Int) -> Unit, Composer, Int, Unit> {
    override fun invoke(
        inner: (Composer, Int) -> Unit,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(
            composer,
            "C789@32244L7:MessengerScreens.kt#o0rbmy"
        )
        var dirty = changed
        // When no change information for inner was passed, check whether a different inner
        // instance arrived.
        if ((changed and 0xe) == 0) {
            dirty = dirty or if (composer.changedInstance(inner)
            ) {
                4
            } else {
                2
            }
        }
        // Skip only when the change bits show inner unchanged and the composer allows skipping.
        if ((dirty and 0x5b) == 18 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    1134117953, dirty, -1,
                    "com.melbetor.angels.feature.messenger.MessengerChatView.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MessengerScreens.kt:788)",
                )
            }
            composer.startReplaceableGroup(1165121907)
            sourceInformation(composer, "788@32126L97")
            // Only a truly empty string shows the placeholder, so a field holding just spaces
            // hides it.
            if (composerText.value.isEmpty()) {
                Text(
                    "Message " + chat.title,
                    color = textSecondary(isDarkTheme),
                    fontSize = 14.sp,
                    maxLines = 1
                )
            }
            composer.endReplaceableGroup()
            // The inner field is always drawn, placeholder or not, and receives only its own
            // change bits.
            inner(composer, dirty and 0xe)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
