/*
 * Returns a LazyColumn item body for a chat with no messages. It shows the given name in a rounded
 * surface, centered horizontally, below 60dp of top padding and above 20dp of bottom padding. The
 * surface's opacity depends on the theme.
 */
package com.melbetor.angels.ui.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// ─────────────────────────────────────────────────────────────────────────────
// Composable item functions for LazyColumn
// ─────────────────────────────────────────────────────────────────────────────

internal fun emptyChatContent(
    chatSurface: Color,
    isDarkTheme: Boolean,
    name: String,
    chatFg: Color,
    chatMuted: Color
): @Composable LazyItemScope.() -> Unit = {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 60.dp, bottom = 20.dp),
        contentAlignment = Alignment.Center
    ) {
        // The Box centers the column as a whole, and this alignment also centers each child within
        // the column.
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // Adds 12dp above the name surface, on top of the Box's 60dp top padding.
            Spacer(Modifier.height(12.dp))
            // The surface is 0.82 opaque in dark theme and 0.92 in light theme, so more of the
            // background shows through in dark theme.
            Surface(
                shape = RoundedCornerShape(18.dp),
                color = chatSurface.copy(alpha = if (isDarkTheme) 0.82f else 0.92f)
            ) {
                Text(
                    text = name,
                    color = chatFg,
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp)
                )
            }
        }
    }
}
