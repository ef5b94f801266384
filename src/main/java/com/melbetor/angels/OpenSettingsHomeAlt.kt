package com.melbetor.angels

import androidx.compose.runtime.MutableState

import kotlin.Unit
import kotlin.jvm.internal.Lambda

internal class OpenSettingsHomeAlt(
    private val homeView: MutableState<String>,
    private val currentTab: MutableState<String>
) : Lambda<Unit>(0), Function0<Unit> {
    /**
     * Sets the settings home view and selects the "agents" tab in one call.
     */
    override fun invoke() {
        homeView.value = "settings"
        currentTab.value = "agents"
    }
}
