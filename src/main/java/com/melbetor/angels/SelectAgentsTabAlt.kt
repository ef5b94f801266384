package com.melbetor.angels

import androidx.compose.runtime.MutableState

/**
 * Sets the shared tab state to "agents", the same value as BackToAgentsTab.
 */
class SelectAgentsTabAlt(private val currentTab: MutableState<String>) : () -> Unit {
    override fun invoke() {
        currentTab.value = "agents"
    }
}
