package com.melbetor.angels.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Palette
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Accent color item for the Settings list. Shows the stored accent colour,
 * or the theme-based default when none is set; clicking it does nothing.
 */
class AccentColorItem(
    private val divider: Color,
    private val accentColor: String,
    private val isDarkTheme: Boolean,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The divider is drawn first, separating this row from the one above it.
        SettingsDivider(divider)
        SettingsRow(
            icon = Icons.Filled.Palette,
            title = "Accent color",
            subtitle = accentColor.ifBlank { "Default (theme-based)" },
            isDarkTheme = isDarkTheme,
            onClick = { /* No action */ },
        )
    }
}
