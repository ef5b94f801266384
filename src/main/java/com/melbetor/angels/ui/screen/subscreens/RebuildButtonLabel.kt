/*
 * Draws the inside of a rebuild button: an icon, a 6dp gap and a label, with both icon and text
 * chosen by one shared building flag. The flag is only read here, so whoever owns the MutableState
 * controls which version shows, and reading its value during composition makes Compose redraw the
 * label when the flag changes.
 */
package com.melbetor.angels.ui.screen.subscreens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private class RebuildButtonLabel(
    private val isBuildingState: MutableState<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
        Icon(
            imageVector = if (isBuildingState.value) Icons.Filled.HourglassEmpty else Icons.Filled.Download,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            if (isBuildingState.value) "Rebuilding..." else "Rebuild image (fetch latest Hermes)",
            fontSize = 13.sp,
        )
    }
}
