/*
 * Exposes the loading-flag Compose state as a callback; each call sets the flag to its argument.
 */
package com.melbetor.angels.feature.workspace

import androidx.compose.runtime.MutableState

internal class LoadingUpdater(
    private val loading: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        loading.value = value
    }
}
