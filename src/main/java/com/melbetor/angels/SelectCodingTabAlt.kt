package com.melbetor.angels

import androidx.compose.runtime.MutableState

import kotlin.Unit
import kotlin.jvm.internal.Lambda

/**
 * Zero-argument handler that writes "coding" into the shared tab state.
 */
internal class SelectCodingTabAlt(
    private val currentTab: MutableState<String>
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        currentTab.value = "coding"
    }
}
