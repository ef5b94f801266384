/*
 * Shows a log string as one vertically scrollable block of monospace text, coloured from a
 * SubColors set and sized from a shared font-size state. The class is itself the composable
 * function, so a caller builds it and then invokes it inside composition. Because the size is read
 * from the state on each run, a size change redraws the text.
 */
package com.melbetor.angels.ui.screen.subscreens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melbetor.angels.ui.screen.SubColors

internal class LogsViewLogText(
    private val logs: String,
    private val c: SubColors,
    private val fontSize: MutableState<Int>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Line height is always the font size plus 4, so 12 sp text gets 16 sp lines. The scroll
        // state is remembered here, so the scroll position survives recomposition.
        Text(
            text = logs,
            modifier = Modifier
                .padding(12.dp)
                .verticalScroll(rememberScrollState()),
            color = c.fg,
            fontSize = logsViewFontSize(fontSize).sp,
            fontFamily = FontFamily.Monospace,
            lineHeight = (logsViewFontSize(fontSize) + 4).sp,
        )
    }
}
