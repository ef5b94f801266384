/*
 * Callable that takes a Boolean, sets it on the shared edge glow state, and saves the same value
 * in Settings.
 */
package com.melbetor.angels

import androidx.compose.runtime.MutableState

import com.melbetor.angels.data.Settings

internal class ChangeEdgeGlow(
    private val settings: Settings,
    private val edgeGlowEnabled: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        edgeGlowEnabled.value = enabled
        settings.edgeGlowEnabled = enabled
    }
}
