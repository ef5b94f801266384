/*
 * Provides the font-size reader and the two top-bar buttons that change it. Both buttons write the
 * same MutableState that LogsViewLogText reads through logsViewFontSize, so each click redraws the
 * log text at the new size. The size is kept between 8 and 32.
 */
package com.melbetor.angels.ui.screen.subscreens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.sp

import com.melbetor.angels.ui.screen.SubColors

/**
 * Reading value inside a composable makes that composable recompose whenever the size changes.
 */
internal fun logsViewFontSize(fontSize: MutableState<Int>): Int = fontSize.value

internal class LogsViewTopBarActions(
    private val fontSize: MutableState<Int>,
    private val c: SubColors,
) : @Composable (RowScope) -> Unit {
    /**
     * The remember calls have no keys, so each handler keeps the MutableState it captured at first
     * composition.
     */
    @Composable
    override fun invoke(scope: RowScope) {
        // Click handlers are kept across recompositions
        val decreaseFontSize = remember {
            { fontSize.value = maxOf(8, fontSize.value - 1) }
        }
        // Decrease stops at 8: from 9, one click gives 8, and further clicks leave it at 8.
        TextButton(
            onClick = decreaseFontSize,
            content = {
                Text("A−", fontSize = 13.sp, color = c.accent)
            },
        )
        // Increase stops at 32: from 31, one click gives 32, and it stays there. The button labels
        // use fixed sizes that do not follow the state.
        val increaseFontSize = remember {
            { fontSize.value = minOf(32, fontSize.value + 1) }
        }
        TextButton(
            onClick = increaseFontSize,
            content = {
                Text("A+", fontSize = 15.sp, color = c.accent)
            },
        )
    }
}
