/*
 * Callable as a function; each call sets the shared picker flag to true.
 */
package com.melbetor.angels.ui.screen

import androidx.compose.runtime.MutableState

class ShowColorPickerAction(private val showColorPicker: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showColorPicker.value = true
    }
}
