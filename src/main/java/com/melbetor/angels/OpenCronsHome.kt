package com.melbetor.angels

import androidx.compose.runtime.MutableState

import kotlin.Unit
import kotlin.jvm.internal.Lambda

internal class OpenCronsHome(
    private val homeView: MutableState<String>,
    private val currentTab: MutableState<String>
) : Lambda<Unit>(0), Function0<Unit> {
    /**
     * Shows the crons view and forces the "agents" tab, which hosts the home views.
     */
    override fun invoke() {
        homeView.value = "crons"
        currentTab.value = "agents"
    }
}
