package com.melbetor.angels

import androidx.compose.runtime.MutableState

import kotlin.Unit
import kotlin.jvm.internal.Lambda

/**
 * Selects the "messenger" tab without opening or closing any chat.
 */
internal class SelectMessengerTab(
    private val currentTab: MutableState<String>
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        currentTab.value = "messenger"
    }
}
