/*
 * Callable that makes "coding" the current tab in the shared tab state.
 */
package com.melbetor.angels

import androidx.compose.runtime.MutableState

internal class SelectCodingTab(
    private val currentTab: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        currentTab.value = "coding"
    }
}
