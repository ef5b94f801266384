/*
 * Callable that flips the shared dark theme flag and then saves the flipped value in Settings, so
 * a true flag is stored as false.
 */
package com.melbetor.angels

import androidx.compose.runtime.MutableState

import com.melbetor.angels.data.Settings

internal class ToggleDarkTheme(
    private val settings: Settings,
    private val isDarkTheme: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        isDarkTheme.value = !isDarkTheme.value
        settings.darkTheme = isDarkTheme.value
    }
}
