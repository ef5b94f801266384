/*
 * Wraps an icon button as a composable function object. Invoking it draws an IconButton whose
 * click runs onBack and whose content is a HermesUpdateBackIcon built from the same colours.
 */
package com.melbetor.angels.ui.screen.subscreens

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import com.melbetor.angels.ui.screen.SubColors

/**
 * Back button for the update screen; the whole tap action is delegated to onBack.
 */
internal class HermesUpdateBackButton(
    private val onBack: () -> Unit,
    private val colors: SubColors
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        IconButton(onClick = onBack) {
            // A fresh icon instance is built and invoked on every recomposition.
            HermesUpdateBackIcon(colors)()
        }
    }
}
