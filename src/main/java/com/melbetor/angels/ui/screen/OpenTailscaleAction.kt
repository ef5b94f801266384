/*
 * Shows a small gray text label that calls openTailscale with the given context when tapped.
 */
package com.melbetor.angels.ui.screen

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import com.melbetor.angels.ui.theme.Gray500

@Composable
private fun OpenTailscaleAction(context: Context) {
    // clickable makes the whole label text the tap target.
    Text("Tailscale", fontSize = 11.sp, color = Gray500,
        modifier = Modifier.clickable { openTailscale(context) })
}
