/*
 * Callable that makes "agents" the current tab in the shared tab state.
 */
package com.melbetor.angels

import androidx.compose.runtime.MutableState

internal class SelectAgentsTab(
    private val currentTab: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        currentTab.value = "agents"
    }
}
