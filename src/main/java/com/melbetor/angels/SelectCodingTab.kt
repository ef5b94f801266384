package com.melbetor.angels

import androidx.compose.runtime.MutableState

import kotlin.Unit
import kotlin.jvm.internal.Lambda

/**
 * Zero-argument handler that makes "coding" the current tab in the shared state.
 */
internal class SelectCodingTab(
    private val currentTab: MutableState<String>
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        currentTab.value = "coding"
    }
}
