/*
 * Wraps the log text in a rounded panel in the surface colour, filling the area left after the
 * enclosing layout's padding. It is invoked with a ColumnScope that it never uses. It passes the
 * logs, the colours and the font-size state unchanged to a new LogsViewLogText, which it calls at
 * once as the panel's content.
 */
package com.melbetor.angels.ui.screen.subscreens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.melbetor.angels.ui.screen.SubColors

internal class LogsViewSurface(
    private val paddingValues: PaddingValues,
    private val c: SubColors,
    private val logs: String,
    private val fontSize: MutableState<Int>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        val modifier = Modifier.fillMaxSize().padding(paddingValues)
        // The outer insets apply first and the extra 12 dp margin sits inside them, so the panel
        // stays clear of the bars. The text then adds its own 12 dp inside the panel.
        val surfaceModifier = modifier.padding(12.dp)
        // The content builds a new LogsViewLogText on each composition and invokes it straight
        // away.
        Surface(
            modifier = surfaceModifier,
            shape = RoundedCornerShape(6.dp),
            color = c.surface,
            content = { LogsViewLogText(logs, c, fontSize)() },
        )
    }
}
