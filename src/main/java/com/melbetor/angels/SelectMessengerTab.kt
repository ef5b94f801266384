/*
 * Callable that makes "messenger" the current tab in the shared tab state.
 */
package com.melbetor.angels

import androidx.compose.runtime.MutableState

internal class SelectMessengerTab(
    private val currentTab: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        currentTab.value = "messenger"
    }
}
