package com.melbetor.angels

import androidx.compose.runtime.MutableState

import kotlin.Unit
import kotlin.jvm.internal.Lambda

internal class OpenInboxHome(
    private val homeView: MutableState<String>,
    private val currentTab: MutableState<String>
) : Lambda<Unit>(0), Function0<Unit> {
    /**
     * The inbox view belongs to the "agents" tab, so both states are set together.
     */
    override fun invoke() {
        homeView.value = "inbox"
        currentTab.value = "agents"
    }
}
