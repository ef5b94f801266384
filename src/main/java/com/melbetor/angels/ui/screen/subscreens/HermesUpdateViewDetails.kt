/*
 * Renders a padded column showing the current Hermes version and its run state, built from a
 * response that may be null. A null response shows only a loading line. Otherwise a large
 * monospace headline falls back from the version to a run-state message, and a coloured dot sits
 * beside a Running or Stopped label.
 */
package com.melbetor.angels.ui.screen.subscreens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbetor.angels.data.HermesVersionResponse
import com.melbetor.angels.ui.screen.SubColors
import com.melbetor.angels.ui.theme.green
import com.melbetor.angels.ui.theme.red

internal class HermesUpdateViewDetails(
    private val colors: SubColors,
    private val hermesVersion: HermesVersionResponse?
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier.padding(16.dp)
        ) {
            Text(
                text = "Current Version",
                color = colors.muted,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium
            )
            Spacer(Modifier.height(4.dp))
            // A null response is shown as loading: only the Loading text renders, with no version
            // headline and no status row.
            if (hermesVersion != null) {
                Text(
                    text = if (hermesVersion.version.isNotBlank()) {
                        hermesVersion.version
                    } else {
                        if (hermesVersion.running) "unknown" else "container not running"
                    },
                    color = colors.fg,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
                Spacer(Modifier.height(4.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Small status dot
                    Surface(
                        modifier = Modifier.size(8.dp),
                        shape = RoundedCornerShape(4.dp),
                        color = if (hermesVersion.running) green else red
                    ) {}
                    Spacer(Modifier.width(6.dp))
                    Text(
                        text = if (hermesVersion.running) "Running" else "Stopped",
                        color = colors.muted,
                        fontSize = 12.sp
                    )
                }
            } else {
                Text("Loading...", color = colors.muted, fontSize = 14.sp)
            }
        }
    }
}
