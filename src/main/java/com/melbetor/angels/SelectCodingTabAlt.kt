/*
 * Callable that sets the shared current tab to "coding".
 */
package com.melbetor.angels

import androidx.compose.runtime.MutableState

internal class SelectCodingTabAlt(
    private val currentTab: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        currentTab.value = "coding"
    }
}
