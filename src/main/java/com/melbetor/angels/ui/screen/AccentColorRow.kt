/*
 * Draws a row of round accent swatches inside a lazy list item: a neutral "A" swatch first, then
 * one swatch per entry in accentPresets. The row holds no selection state of its own. It works out
 * the selected swatch from the accentColor string passed in, and marks that swatch with a ring in
 * the current accent color and a check icon. Each click sends a hex string up through
 * onAccentColorChange and changes nothing locally. The private factory methods build the click
 * lambdas, and Compose's remember caches them across recompositions.
 */
package com.melbetor.angels.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbetor.angels.ui.theme.accentPresets
import com.melbetor.angels.ui.theme.gray300
import com.melbetor.angels.ui.theme.gray800
import com.melbetor.angels.ui.theme.parseAccentColor
import com.melbetor.angels.ui.theme.textPrimary

/**
 * Content is a capitalized composable function, and the suppression keeps the naming check from
 * flagging it.
 */
@Suppress("FunctionName")
class AccentColorRow(
    private val isDarkTheme: Boolean,
    private val onAccentColorChange: (String) -> Unit,
    private val accentColor: String,
    private val accent: Color
) {

    /**
     * Returns a lambda that always reports the same fixed hex string, whatever presets exist; only
     * the "A" swatch uses it.
     */
    private fun accentClickHandler(
        onAccentColorChange: (String) -> Unit
    ) = {
        onAccentColorChange("#BB86FC")
    }

    /**
     * The mask drops the alpha byte of the ARGB int so the output is exactly six hex digits; e.g.
     * opaque red 0xFFFF0000 becomes 0xFF0000 and formats as "#FF0000", and 0x0000FF is zero-padded
     * to "#0000FF".
     */
    private fun presetClickHandler(
        onAccentColorChange: (String) -> Unit,
        preset: Color
    ) = {
        onAccentColorChange(String.format("#%06X", 0xFFFFFF and preset.toArgb()))
    }

    /**
     * Declared as a LazyItemScope extension, so it can only be called from inside a lazy list
     * item.
     */
    @Composable
    fun LazyItemScope.Content() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Default accent
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .clip(CircleShape)
                    .background(if (isDarkTheme) gray800 else gray300)
                    .clickable(onClick = remember(onAccentColorChange) { accentClickHandler(onAccentColorChange) }),
                contentAlignment = Alignment.Center
            ) {
                // This swatch never gets a ring or check, even when it was the one clicked.
                Text(
                    text = "A",
                    color = textPrimary(isDarkTheme),
                    fontSize = 12.sp
                )
            }

            // Preset accent colors
            accentPresets.forEach { preset ->
                val isSelected = try {
                    // Exact Color equality between the parsed string and the preset decides
                    // selection.
                    parseAccentColor(accentColor) == preset
                } catch (e: Exception) {
                    // If parsing throws, a blank string counts as the first preset; any other
                    // unparseable string selects no swatch.
                    accentColor.isBlank() && preset == accentPresets[0]
                }

                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .clip(CircleShape)
                        .background(preset)
                        .then(
                            if (isSelected) {
                                Modifier.border(2.dp, accent, CircleShape)
                            } else Modifier
                        )
                        .clickable(
                            onClick = remember(onAccentColorChange, preset) {
                                // Keyed on both the callback and the preset, so each swatch keeps
                                // its own handler until either of them changes.
                                presetClickHandler(onAccentColorChange, preset)
                            }
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // The icon and the ring both follow the same isSelected value, so at most the
                    // matching swatches show both.
                    if (isSelected) {
                        Icon(
                            imageVector = Icons.Filled.Check,
                            contentDescription = "Selected",
                            modifier = Modifier.size(16.dp),
                            tint = Color.White
                        )
                    }
                }
            }
        }
    }
}
