package com.melbetor.angels

import androidx.compose.runtime.MutableState

/**
 * Sets the shared tab state to "agents", the same value as MainActivityOnCreate17Lambda1.
 */
class MainActivityOnCreate20Lambda1(private val currentTab: MutableState<String>) : () -> Unit {
    override fun invoke() {
        currentTab.value = "agents"
    }
}
