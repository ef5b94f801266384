/*
 * Chooses one of three fixed color schemes from the dark flag and theme color, and takes an accent
 * from accentColor. It animates both toward those targets with one shared tween. The accent goes
 * out through LocalAccent, and the scheme goes to MaterialTheme with Typography, so a theme change
 * fades the colors instead of snapping.
 */
package com.melbetor.angels.ui.theme

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.TweenSpec
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color

/**
 * Value read outside MelbeTorTheme. compositionLocalOf is used because the provided accent changes
 * on every animation frame, and only readers of it should recompose.
 */
val LocalAccent = compositionLocalOf { TelegramBlue }

/**
 * Only the listed roles are set; others, such as outline and onSurfaceVariant, keep the
 * lightColorScheme defaults, which animated() still animates.
 */
private val LightColorScheme = lightColorScheme(
    primary = Black,
    onPrimary = White,
    secondary = Gray700,
    onSecondary = White,
    background = White,
    onBackground = Black,
    surface = White,
    onSurface = Black,
    surfaceVariant = Gray50,
    error = Red
)

private val DarkColorScheme = darkColorScheme(
    primary = White,
    onPrimary = Black,
    secondary = Gray500,
    onSecondary = Black,
    background = Black,
    onBackground = White,
    surface = Gray900,
    onSurface = White,
    surfaceVariant = Gray800,
    error = Red
)

/**
 * Unlike DarkColorScheme, this scheme also sets outline, outlineVariant and onSurfaceVariant, so
 * those roles change too when switching between the two dark schemes.
 */
private val DarkSlateColorScheme = darkColorScheme(
    primary = SlateAccent,
    onPrimary = White,
    secondary = SlateAccentLight,
    onSecondary = Black,
    background = Color(0xFF151B25),
    onBackground = Color(0xFFEEF3FB),
    surface = Color(0xFF171F2B),
    onSurface = Color(0xFFEEF3FB),
    surfaceVariant = Color(0xFF1B2330),
    onSurfaceVariant = Color(0xFFA6B1C3),
    error = Red,
    outline = Color(0xFF3A4658),
    outlineVariant = Color(0xFF2B3544)
)

/**
 * The accent and every scheme role share this one spec, so they all finish together. The control
 * points (0.16, 1) and (0.3, 1) make the curve rise steeply, so most of the change happens early.
 */
private val ThemeMotionSpec = TweenSpec<Color>(
    durationMillis = 280,
    easing = CubicBezierEasing(0.16f, 1f, 0.3f, 1f)
)

@Composable
fun MelbeTorTheme(
    isDarkTheme: Boolean = false,
    themeColor: ThemeColor = ThemeColor.Default,
    accentColorHex: String = "",
    content: @Composable () -> Unit
) {
    // Slate is tested before the plain dark case. With isDarkTheme false, Slate still gets
    // LightColorScheme, as does any theme color.
    val targetScheme = when {
        isDarkTheme && themeColor == ThemeColor.Slate -> DarkSlateColorScheme
        isDarkTheme -> DarkColorScheme
        else -> LightColorScheme
    }
    val targetAccent = accentColor(isDarkTheme, themeColor, accentColorHex)
    // On first composition the value starts at the target. Later target changes tween from the
    // current color, even one still mid-animation.
    val animatedAccent by animateColorAsState(
        targetValue = targetAccent,
        animationSpec = ThemeMotionSpec,
        label = "theme-accent"
    )

    // The accent is provided outside MaterialTheme, so content sees both the animated accent and
    // the animated scheme.
    CompositionLocalProvider(LocalAccent provides animatedAccent) {
        MaterialTheme(
            colorScheme = targetScheme.animated(),
            typography = Typography,
            content = content
        )
    }
}

/**
 * Each role has its own animateColorAsState, whose state is tied to its call position, so no call
 * may be made conditionally. Roles not copied here, such as tertiary, switch instantly.
 */
@Composable
private fun ColorScheme.animated(): ColorScheme {
    return copy(
        primary = animateColorAsState(primary, ThemeMotionSpec, label = "theme-primary").value,
        onPrimary = animateColorAsState(onPrimary, ThemeMotionSpec, label = "theme-on-primary").value,
        secondary = animateColorAsState(secondary, ThemeMotionSpec, label = "theme-secondary").value,
        onSecondary = animateColorAsState(onSecondary, ThemeMotionSpec, label = "theme-on-secondary").value,
        background = animateColorAsState(background, ThemeMotionSpec, label = "theme-background").value,
        onBackground = animateColorAsState(onBackground, ThemeMotionSpec, label = "theme-on-background").value,
        surface = animateColorAsState(surface, ThemeMotionSpec, label = "theme-surface").value,
        onSurface = animateColorAsState(onSurface, ThemeMotionSpec, label = "theme-on-surface").value,
        surfaceVariant = animateColorAsState(surfaceVariant, ThemeMotionSpec, label = "theme-surface-variant").value,
        onSurfaceVariant = animateColorAsState(onSurfaceVariant, ThemeMotionSpec, label = "theme-on-surface-variant").value,
        outline = animateColorAsState(outline, ThemeMotionSpec, label = "theme-outline").value,
        outlineVariant = animateColorAsState(outlineVariant, ThemeMotionSpec, label = "theme-outline-variant").value,
        error = animateColorAsState(error, ThemeMotionSpec, label = "theme-error").value
    )
}
