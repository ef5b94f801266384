package com.melbetor.angels

import androidx.compose.runtime.MutableState

import kotlin.Unit
import kotlin.jvm.internal.Lambda

internal class OpenCronsHomeAlt(
    private val homeView: MutableState<String>,
    private val currentTab: MutableState<String>
) : Lambda<Unit>(0), Function0<Unit> {
    /**
     * Both states change together: the view becomes "crons" and the tab becomes "agents".
     */
    override fun invoke() {
        homeView.value = "crons"
        currentTab.value = "agents"
    }
}
