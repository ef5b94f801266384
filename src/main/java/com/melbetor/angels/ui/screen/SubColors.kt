/*
 * Builds one nineteen-color palette for sub-screens from the theme helpers, chosen by dark or
 * light mode. subColors reads LocalAccent.current, so it must run inside composition. The accent
 * is the only field that comes neither from isDarkTheme nor from a fixed constant. Several fields
 * share a source, so changing one theme helper moves all of them together.
 */
package com.melbetor.angels.ui.screen

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.melbetor.angels.ui.theme.Black
import com.melbetor.angels.ui.theme.Gray300
import com.melbetor.angels.ui.theme.Gray700
import com.melbetor.angels.ui.theme.LocalAccent
import com.melbetor.angels.ui.theme.Red
import com.melbetor.angels.ui.theme.White
import com.melbetor.angels.ui.theme.bgCard
import com.melbetor.angels.ui.theme.bgPrimary
import com.melbetor.angels.ui.theme.bgSurface
import com.melbetor.angels.ui.theme.dividerColor
import com.melbetor.angels.ui.theme.textPrimary
import com.melbetor.angels.ui.theme.textSecondary

/**
 * Fields name roles, not distinct colors: several hold the same value, such as red and error,
 * which are both Red.
 */
data class SubColors(
    val bg: Color,
    val surface: Color,
    val card: Color,
    val fg: Color,
    val muted: Color,
    val subtle: Color,
    val divider: Color,
    val accent: Color,
    val placeholder: Color,
    val dropdown: Color,
    val dropdownText: Color,
    val dropdownDisabled: Color,
    val red: Color,
    val error: Color,
    val overlay: Color,
    val overlayText: Color,
    val onVariant: Color,
    val outline: Color,
    val panelSurface2: Color,
)

/** The sub-screen palette for the current theme, with the accent from [LocalAccent]. */
@Composable
fun subColors(isDarkTheme: Boolean): SubColors {
    /**
     * Computed once and reused for subtle, placeholder and dropdownDisabled, so those three always
     * match.
     */
    val subtle = if (isDarkTheme) Gray700 else Gray300
    /**
     * overlay is Black at 55% alpha; red, error and overlayText stay fixed whatever the theme.
     */
    return SubColors(
        bg = bgPrimary(isDarkTheme),
        surface = bgSurface(isDarkTheme),
        card = bgCard(isDarkTheme),
        fg = textPrimary(isDarkTheme),
        muted = textSecondary(isDarkTheme),
        subtle = subtle,
        divider = dividerColor(isDarkTheme),
        accent = LocalAccent.current,
        placeholder = subtle,
        dropdown = bgCard(isDarkTheme),
        dropdownText = textPrimary(isDarkTheme),
        dropdownDisabled = subtle,
        red = Red,
        error = Red,
        overlay = Black.copy(alpha = 0.55f),
        overlayText = White,
        onVariant = textSecondary(isDarkTheme),
        outline = dividerColor(isDarkTheme),
        panelSurface2 = bgSurface(isDarkTheme),
    )
}
