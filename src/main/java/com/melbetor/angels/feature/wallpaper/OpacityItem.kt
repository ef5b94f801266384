/*
 * Renders a lazy-list item for choosing the chat wallpaper opacity: a bold heading, a slider
 * flanked by 0% and 100% labels, and a centred percent readout below it. The slider and readout
 * both read one local state seeded from settings.chatWallpaperAlpha, which SliderValueChange and
 * SaveChatWallpaperAlpha are handed as their callbacks.
 */
package com.melbetor.angels.feature.wallpaper

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melbetor.angels.data.Settings
import com.melbetor.angels.ui.screen.SubColors

/** Opacity slider row with percent label. */
@Composable
internal fun LazyItemScope.OpacityItem(
    colors: SubColors,
    settings: Settings,
) {
    // Seeded only on first composition, because remember has no keys; later changes to
    // settings.chatWallpaperAlpha do not reset this state while the item stays composed.
    val sliderValue = remember { mutableStateOf(settings.chatWallpaperAlpha) }
    Spacer(Modifier.height(4.dp))
    Text("Opacity", color = colors.fg, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(4.dp))
    // The slider's weight(1f) makes it take whatever width the two fixed labels leave.
    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("0%", color = colors.muted, fontSize = 12.sp)
        // With a lower bound of 0.05, the slider can never set a fully transparent wallpaper.
        Slider(
            value = sliderValue.value,
            onValueChange = remember { SliderValueChange(sliderValue) },
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 8.dp),
            valueRange = 0.05f..1f,
            // Persist only once the drag ends
            onValueChangeFinished = SaveChatWallpaperAlpha(settings, sliderValue),
            colors =
                SliderDefaults.colors(
                    thumbColor = colors.fg,
                    activeTrackColor = colors.fg,
                    inactiveTrackColor = colors.muted.copy(alpha = 0.3f),
                ),
        )
        Text("100%", color = colors.muted, fontSize = 12.sp)
    }
    // toInt truncates, so 0.057 shows "5%" and 1.0 shows "100%".
    Text(
        "${(sliderValue.value * 100).toInt()}%",
        modifier = Modifier.fillMaxWidth(),
        color = colors.muted,
        fontSize = 12.sp,
        textAlign = TextAlign.Center,
    )
}
