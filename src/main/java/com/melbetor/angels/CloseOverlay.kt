package com.melbetor.angels

import androidx.compose.runtime.MutableState

/**
 * Sets isShown to false; composables reading this state recompose.
 */
class CloseOverlay(private val isShown: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        isShown.value = false
    }
}
