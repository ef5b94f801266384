/*
 * Paints a soft fade inside a Box, a vertical gradient between 68%-alpha black (dark theme) or
 * white (light theme) and transparent, either across the whole parent or in a strip of given
 * height pinned to an edge. A composition local can turn it off for a subtree.
 */
package com.melbetor.angels.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/**
 * Defaults to true, so the glow draws unless an ancestor provides false.
 */
val LocalEdgeGlowEnabled = compositionLocalOf { true }

@Composable
fun BoxScope.EdgeGlow(
    isDarkTheme: Boolean,
    bottom: Boolean = false,
    height: Dp? = null,
) {
    if (!LocalEdgeGlowEnabled.current) return
    val glow = (if (isDarkTheme) Color.Black else Color.White).copy(alpha = 0.68f)
    val base = if (height == null) {
        Modifier.matchParentSize()
    } else {
        Modifier.align(if (bottom) Alignment.BottomCenter else Alignment.TopCenter)
            .fillMaxWidth()
            .height(height)
    }
    Box(
        base.background(
            Brush.verticalGradient(
                colors = if (bottom) {
                    listOf(Color.Transparent, glow)
                } else {
                    listOf(glow, Color.Transparent)
                },
            ),
        ),
    )
}
