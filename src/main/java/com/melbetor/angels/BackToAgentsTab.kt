/*
 * Callable that switches the shared tab state back to agents.
 */
package com.melbetor.angels

import androidx.compose.runtime.MutableState

class BackToAgentsTab(private val currentTab: MutableState<String>) : () -> Unit {
    override fun invoke() {
        currentTab.value = "agents"
    }
}
