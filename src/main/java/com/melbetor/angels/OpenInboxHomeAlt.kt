/*
 * Callable that sets the home view to "inbox" and makes "agents" the current tab.
 */
package com.melbetor.angels

import androidx.compose.runtime.MutableState

internal class OpenInboxHomeAlt(
    private val homeView: MutableState<String>,
    private val currentTab: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        homeView.value = "inbox"
        currentTab.value = "agents"
    }
}
