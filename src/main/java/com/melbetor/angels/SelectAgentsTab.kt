package com.melbetor.angels

import androidx.compose.runtime.MutableState

import kotlin.Unit
import kotlin.jvm.internal.Lambda

/**
 * Leaves homeView untouched, so returning to "agents" keeps the last home view.
 */
internal class SelectAgentsTab(
    private val currentTab: MutableState<String>
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        currentTab.value = "agents"
    }
}
