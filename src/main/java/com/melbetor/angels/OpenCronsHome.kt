/*
 * Callable that sets the home view to "crons" and moves the current tab to "agents".
 */
package com.melbetor.angels

import androidx.compose.runtime.MutableState

internal class OpenCronsHome(
    private val homeView: MutableState<String>,
    private val currentTab: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        homeView.value = "crons"
        currentTab.value = "agents"
    }
}
