package com.melbetor.angels

import androidx.compose.runtime.MutableState

import kotlin.Unit
import kotlin.jvm.internal.Lambda

internal class OpenInboxHomeAlt(
    private val homeView: MutableState<String>,
    private val currentTab: MutableState<String>
) : Lambda<Unit>(0), Function0<Unit> {
    /**
     * Points homeView at "inbox" and moves to the "agents" tab, which shows home views.
     */
    override fun invoke() {
        homeView.value = "inbox"
        currentTab.value = "agents"
    }
}
