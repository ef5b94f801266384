/*
 * Callable that sets the chosen ThemeColor on the shared Compose state, so anything reading that
 * state sees it, and then writes it to Settings.
 */
package com.melbetor.angels

import androidx.compose.runtime.MutableState

import com.melbetor.angels.data.Settings
import com.melbetor.angels.ui.theme.ThemeColor

internal class ChangeThemeColor(
    private val settings: Settings,
    private val themeColor: MutableState<ThemeColor>
) : (ThemeColor) -> Unit {
    override fun invoke(newColor: ThemeColor) {
        themeColor.value = newColor
        settings.themeColor = newColor
    }
}
