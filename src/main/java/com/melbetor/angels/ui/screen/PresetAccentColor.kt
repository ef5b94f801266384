package com.melbetor.angels.ui.screen

class PresetAccentColor(
    private val onAccentColorChange: (String) -> Unit,
    private val presetColor: Long,
    ) : () -> Unit {
    override fun invoke() {
        // Upper 32 bits of the packed colour hold the ARGB value; keep only RGB
        val hex = String.format("#%06X", (presetColor shr 32).toInt() and 0xFFFFFF)
        onAccentColorChange(hex)
    }
}
