/*
 * Shows a small centered caption telling the user that tapping a session resumes it, tinted with
 * the muted color the caller passes in.
 */
package com.melbetor.angels.ui.screen

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun ChatSessionsHint(muted: Color) {
    Text(
        text = "Tap a session to resume it",
        modifier = Modifier.padding(12.dp),
        color = muted,
        fontSize = 11.sp,
        textAlign = TextAlign.Center,
    )
}
