/*
 * Resets the accent colour by passing an empty string to the callback.
 */
package com.melbetor.angels.ui.screen

class ClearAccentColor(
    private val onAccentColorChange: (String) -> Unit,
    ) : () -> Unit {
    override fun invoke() { onAccentColorChange("") }
}
