package com.melbetor.angels.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Stacks the attachments of a message vertically, 6dp apart.
@Composable
private fun AttachmentGrid(
    attachments: List<ChatAttachment>,
    isDarkTheme: Boolean,
    imageTint: Color,
    mutedTint: Color
) {
    // spacedBy puts the 6dp only between items, never before the first or after the last.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Items keep list order; an empty list leaves the Column with nothing to draw.
        attachments.forEach { att ->
            AttachmentItem(att, isDarkTheme, imageTint, mutedTint)
        }
    }
}
