/*
 * Callable that, when invoked, sets the shared tab state to the messenger tab.
 */
package com.melbetor.angels

import androidx.compose.runtime.MutableState

class SelectMessengerTabAlt(private val currentTab: MutableState<String>) : () -> Unit {
    override fun invoke() {
        currentTab.value = "messenger"
    }
}
