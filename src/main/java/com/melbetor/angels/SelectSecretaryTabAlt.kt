/*
 * Callable that, when invoked, sets the shared tab state to the secretary tab.
 */
package com.melbetor.angels

import androidx.compose.runtime.MutableState

class SelectSecretaryTabAlt(private val currentTab: MutableState<String>) : () -> Unit {
    override fun invoke() {
        currentTab.value = "secretary"
    }
}
