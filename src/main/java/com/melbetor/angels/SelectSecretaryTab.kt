package com.melbetor.angels

import androidx.compose.runtime.MutableState

import kotlin.Unit
import kotlin.jvm.internal.Lambda

/**
 * Click handler that switches the selected tab to "secretary"; it takes no arguments.
 */
internal class SelectSecretaryTab(
    private val currentTab: MutableState<String>
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        currentTab.value = "secretary"
    }
}
