package com.melbetor.angels.ui.screen

import androidx.compose.ui.graphics.Color

/**
 * Data class, so copy() can swap single colors while keeping the rest.
 */
data class SubColors(
    val bg: Color,
    val surface: Color,
    val card: Color,
    val fg: Color,
    val muted: Color,
    val subtle: Color,
    val divider: Color,
)
