/*
 * Draws a wallpaper fit picker: a row of filter chips built from WALLPAPER_FITS, followed by a
 * hint for the current fit. The shared currentFit state controls which chip is highlighted and
 * which hint is shown. A chip click writes to both settings and that state.
 */
package com.melbetor.angels.feature.wallpaper

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melbetor.angels.data.Settings
import com.melbetor.angels.ui.screen.SubColors

/** "Fit" label, one chip per wallpaper fit, and a hint for the selected fit. */
@Composable
internal fun LazyItemScope.FitSettingsItem(
    c: SubColors,
    currentFit: MutableState<String>,
    settings: Settings,
) {
    Spacer(Modifier.height(4.dp))
    Text(
        "Fit",
        color = c.fg,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,
    )
    Spacer(Modifier.height(8.dp))
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Chips follow the order of WALLPAPER_FITS, and weight(1f) gives each one an equal share
        // of the row's width.
        WALLPAPER_FITS.forEach { fit ->
            val selected = currentFit.value == fit
            // The click stores the fit in settings and then in currentFit, which triggers
            // recomposition. The label uppercases only the first character of the fit.
            FilterChip(
                selected = selected,
                onClick = {
                    settings.wallpaperFit = fit
                    currentFit.value = fit
                },
                label = {
                    Text(
                        fit.replaceFirstChar { it.uppercase() },
                        fontSize = 12.sp,
                    )
                },
                modifier = Modifier.weight(1f),
                colors = FilterChipDefaults.filterChipColors(
                    selectedContainerColor = c.fg,
                    selectedLabelColor = c.bg,
                ),
            )
        }
    }
    Spacer(Modifier.height(4.dp))
    // If WALLPAPER_FIT_HINTS has no entry for the current fit, the hint text is empty.
    Text(
        WALLPAPER_FIT_HINTS[currentFit.value] ?: "",
        color = c.muted,
        fontSize = 11.sp,
        lineHeight = 14.sp,
    )
}
