/*
 * Callable that sets the home view to "settings" and makes "agents" the current tab.
 */
package com.melbetor.angels

import androidx.compose.runtime.MutableState

internal class OpenSettingsHomeAlt(
    private val homeView: MutableState<String>,
    private val currentTab: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        homeView.value = "settings"
        currentTab.value = "agents"
    }
}
