/*
 * Renders a UI scale slider spanning 70% to 140% and, below it, a reset button shown only when the
 * scale is not 100. Both controls report through onUiScaleChange and keep no state of their own.
 * The slider position therefore changes only when the caller stores the reported value and passes
 * it back as uiScale.
 */
package com.melbetor.angels.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbetor.angels.ui.theme.Gray300
import com.melbetor.angels.ui.theme.Gray800
import kotlin.math.roundToInt

/* File: UiScaleSettingsItem.kt
   Purpose: Renders the UI scale setting and reset action in settings.
   Depends: Material 3 controls and theme colors. */
@Composable
internal fun UiScaleSettingsItem(
    divider: Color,
    accent: Color,
    muted: Color,
    isDarkTheme: Boolean,
    uiScale: Int,
    onUiScaleChange: (Int) -> Unit,
) {
    // With steps = 13, the slider has 15 stops 0.05 apart across 0.7..1.4, so dragging reports 70,
    // 75 and so on up to 140. For example, the stop at 0.85 times 100 rounds to 85, and roundToInt
    // absorbs any float error.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The end labels are plain text matching valueRange, so a change to the range needs them
        // changed too.
        Text("70%", modifier = Modifier.width(28.dp), color = muted, fontSize = 10.sp)
        // The scale is stored as a percentage and shown on the slider as a factor
        Slider(
            value = uiScale / 100f,
            onValueChange = { onUiScaleChange((it * 100).roundToInt()) },
            modifier = Modifier.weight(1f),
            valueRange = 0.7f..1.4f,
            steps = 13,
            colors = SliderDefaults.colors(
                thumbColor = accent,
                activeTrackColor = accent,
                inactiveTrackColor = if (isDarkTheme) Gray800 else Gray300,
            ),
        )
        Text("140%", modifier = Modifier.width(28.dp), color = muted, fontSize = 10.sp)
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 22.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Top,
    ) {
        // Reset appears only when uiScale is not exactly 100. Tapping it reports 100, and once the
        // caller passes that value back, the button disappears.
        if (uiScale != 100) {
            TextButton(
                onClick = { onUiScaleChange(100) },
            ) {
                Text("Reset to 100%", color = accent)
            }
        }
    }
}
