package com.melbetor.angels

import androidx.compose.runtime.MutableState

/**
 * Sets showCreateSheet to false; composables reading this state recompose.
 */
class MainActivityOnCreate2Lambda1(private val showCreateSheet: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showCreateSheet.value = false
    }
}
