/*
 * Draws a placeholder hint while the label is empty, then always draws the wrapped content.
 */
package com.melbetor.angels.feature.messenger

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import com.melbetor.angels.ui.theme.textSecondary

internal class AddAccountDialogLabelHint(
    private val isDarkTheme: Boolean,
    private val labelState: MutableState<String>,
) {
    @Composable
    operator fun invoke(inner: @Composable () -> Unit) {
        // A label of only spaces hides the hint, though confirming still treats a blank label as
        // empty.
        if (labelState.value.isEmpty()) Text("Label (optional)", color = textSecondary(isDarkTheme), fontSize = 13.sp)
        inner()
    }
}
