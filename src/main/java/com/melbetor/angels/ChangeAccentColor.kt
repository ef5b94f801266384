/*
 * Callable that puts a new accent color string into the shared Compose state, then saves the same
 * string in Settings.
 */
package com.melbetor.angels

import androidx.compose.runtime.MutableState

import com.melbetor.angels.data.Settings

internal class ChangeAccentColor(
    private val settings: Settings,
    private val accentColor: MutableState<String>
) : (String) -> Unit {
    override fun invoke(newColor: String) {
        accentColor.value = newColor
        settings.accentColor = newColor
    }
}
