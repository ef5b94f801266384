package com.melbetor.angels

import androidx.compose.runtime.MutableState

/**
 * Sets the shared tab state to "messenger"; composables reading it recompose.
 */
class MainActivityOnCreate19Lambda1(private val currentTab: MutableState<String>) : () -> Unit {
    override fun invoke() {
        currentTab.value = "messenger"
    }
}
