/*
 * Draws a horizontal row of filter chips, one per theme colour, and reports a tapped chip's colour
 * through the callback without changing any state itself. The highlight only moves once the caller
 * rebuilds this class with the new colour, so the selection lives entirely with the caller.
 */
package com.melbetor.angels.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Theme colour picker: one filter chip per theme colour, with [color] as the
 * source of truth for which chip is highlighted.
 * Renders into the LazyColumn via [LazyItemScope.Content].
 */
class ThemeColorChips(
    private val color: com.melbetor.angels.ui.theme.ThemeColor,
    private val onThemeColorChange: (com.melbetor.angels.ui.theme.ThemeColor) -> Unit,
    private val accent: Color,
    private val surface: Color,
    private val muted: Color,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The Row neither wraps nor scrolls, so all entries are laid out in a single line with 8
        // dp gaps.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Chips follow the enum's declaration order; tapping the already selected chip still
            // calls the callback with the same value.
            com.melbetor.angels.ui.theme.ThemeColor.entries.forEach { option ->
                val selected = option == color
                // Selected chips fill with the accent at 20 % alpha; unselected ones use the plain
                // surface colour.
                FilterChip(
                    selected = selected,
                    onClick = { onThemeColorChange(option) },
                    label = {
                        ThemeChipLabel(
                            option = option,
                            selected = selected,
                            accent = accent,
                            muted = muted,
                        )
                    },
                    colors = FilterChipDefaults.filterChipColors(
                        containerColor = if (selected) accent.copy(alpha = 0.15f) else surface,
                        selectedContainerColor = accent.copy(alpha = 0.2f),
                    ),
                )
            }
        }
    }
}
