/*
 * Defines the app's fixed color palette and helper functions that choose background, text, divider
 * and accent colors. The helpers pick a color from a dark-mode flag, a ThemeColor and an optional
 * custom hex accent. They are pure lookups, so the same inputs always give the same Color. A
 * custom accent string goes through parseAccentColor, which falls back to the first preset when
 * the string is blank or cannot be parsed.
 */
package com.melbetor.angels.ui.theme

import android.graphics.Color as AndroidColor
import androidx.compose.ui.graphics.Color

// ═══════════════════════════════════════════════════
// MELBETOR — Black & White Telegram-inspired Palette
// ═══════════════════════════════════════════════════

// Core colors
val Black = Color(0xFF000000)
val White = Color(0xFFFFFFFF)
val Gray50 = Color(0xFFF5F5F5)
val Gray100 = Color(0xFFE0E0E0)
val Gray200 = Color(0xFFCECECE)
val Gray300 = Color(0xFFBDBDBD)
val Gray500 = Color(0xFF9E9E9E)
val Gray600 = Color(0xFF757575)
val Gray700 = Color(0xFF616161)
val Gray800 = Color(0xFF424242)
val Gray900 = Color(0xFF212121)
val Green = Color(0xFF4CAF50)
val Red = Color(0xFFE53935)
val Yellow = Color(0xFFFFC107)

// Telegram brand colors
val TelegramBlue = Color(0xFF3390EC)
val TelegramBlueDark = Color(0xFF2AABEE)
val ChatWallpaperLight = Color(0xFFE7EBF0)
val ChatWallpaperDark = Color(0xFF0E1621)
val ChatPanelDark = Color(0xFF17212B)
val ChatBubbleDark = Color(0xFF182533)

// Slate accents
val SlateAccent = Color(0xFF94A3B8)
val SlateAccentLight = Color(0xFFCBD5E1)

// Customisable accent presets
val AccentPresets = listOf(
    Color(0xFFC4B5FD),   // lavender
    Color(0xFF4D6BFE),   // blue
    Color(0xFF30D158),   // green
    Color(0xFFFF9F0A),   // orange
    Color(0xFFFF375F),   // pink
    Color(0xFF64D2FF),   // cyan
)

/** Parse a hex color string (e.g. "#238D1E56") into Compose Color. */
fun parseAccentColor(hex: String, fallback: Color = AccentPresets[0]): Color {
    // A blank string returns early without reaching parseColor, which would otherwise fail on it.
    if (hex.isBlank()) return fallback
    return try {
        // parseColor reads a hex string such as "#FF0000" (opaque red) or one with an alpha byte,
        // and returns an ARGB int that Color(Int) wraps. Any exception it throws returns the
        // fallback, so callers never see a parse error.
        Color(AndroidColor.parseColor(hex))
    } catch (_: Exception) {
        fallback
    }
}

// ── Theme-Aware Color Helpers ──

fun bgPrimary(isDark: Boolean, themeColor: ThemeColor = ThemeColor.Default): Color = when {
    // In dark Slate mode, backgrounds are translucent slate tints rather than solid colors: 12%
    // here, 8% for surfaces and 10% for cards. What shows through therefore depends on what is
    // drawn beneath.
    isDark && themeColor == ThemeColor.Slate -> SlateAccent.copy(alpha = 0.12f)
    isDark -> Black
    else -> White
}

fun bgSurface(isDark: Boolean, themeColor: ThemeColor = ThemeColor.Default): Color = when {
    isDark && themeColor == ThemeColor.Slate -> SlateAccent.copy(alpha = 0.08f)
    isDark -> Gray900
    else -> Gray50
}

fun bgCard(isDark: Boolean, themeColor: ThemeColor = ThemeColor.Default): Color = when {
    isDark && themeColor == ThemeColor.Slate -> SlateAccent.copy(alpha = 0.10f)
    isDark -> Gray900
    else -> White
}

/**
 * The text and divider helpers take no ThemeColor, so Slate mode uses the same grays as the
 * default theme.
 */
fun textPrimary(isDark: Boolean): Color = if (isDark) White else Black

fun textSecondary(isDark: Boolean): Color = if (isDark) Gray500 else Gray600

fun dividerColor(isDark: Boolean): Color = if (isDark) Gray800 else Gray200

fun accentColor(
    isDark: Boolean,
    themeColor: ThemeColor = ThemeColor.Default,
    customAccent: String = ""
): Color = if (customAccent.isNotBlank()) parseAccentColor(customAccent)
    else when (themeColor) {
    // Any ThemeColor other than Slate gets the Telegram blues.
    ThemeColor.Slate -> if (isDark) SlateAccent else SlateAccentLight
    else -> if (isDark) TelegramBlueDark else TelegramBlue
}
