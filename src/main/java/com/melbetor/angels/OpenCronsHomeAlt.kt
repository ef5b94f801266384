/*
 * Callable that sets the home view to "crons" and makes "agents" the current tab.
 */
package com.melbetor.angels

import androidx.compose.runtime.MutableState

internal class OpenCronsHomeAlt(
    private val homeView: MutableState<String>,
    private val currentTab: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        homeView.value = "crons"
        currentTab.value = "agents"
    }
}
