/*
 * Supplies a reusable row body for a compact button labelled Steer: the SmartToy icon at 13 dp, a
 * 5 dp gap, then semibold 11 sp text.
 */
package com.melbetor.angels.feature.secretary

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Typed as a RowScope extension so it can be passed directly as the content slot of a Row-based
 * composable such as a Material button; the icon has no content description, so screen readers get
 * only the text.
 */
internal val steerButtonContent: @Composable RowScope.() -> Unit = {
      Icon(Icons.Filled.SmartToy, null, modifier = Modifier.size(13.dp))
      Spacer(Modifier.width(5.dp))
      Text("Steer", fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
}
