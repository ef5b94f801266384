package com.melbetor.angels.feature.messenger

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import com.melbetor.angels.data.MessengerChat
import com.melbetor.angels.ui.theme.textSecondary

// Decoration of the composer text field: shows a placeholder while the field is empty.
internal class ComposerPlaceholder(
    private val chat: MessengerChat,
    private val isDarkTheme: Boolean,
    private val composerText: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        inner: @Composable () -> Unit,
    ) {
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
            // The inner field is always drawn, placeholder or not.
            inner()
    }
}
