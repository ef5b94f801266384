package com.melbetor.angels

import androidx.compose.runtime.MutableState

import kotlin.Unit
import kotlin.jvm.internal.Lambda

internal class OpenSettingsHome(
    private val homeView: MutableState<String>,
    private val currentTab: MutableState<String>
) : Lambda<Unit>(0), Function0<Unit> {
    /**
     * Settings is a home view here, so the tab is also reset to "agents".
     */
    override fun invoke() {
        homeView.value = "settings"
        currentTab.value = "agents"
    }
}
