/*
 * Exposes an error-message Compose state as a callback; each call replaces the stored message.
 */
package com.melbetor.angels.feature.workspace

import androidx.compose.runtime.MutableState

internal class ErrorUpdater(
    private val error: MutableState<String?>
) : (String?) -> Unit {
    override fun invoke(message: String?) {
        error.value = message
    }
}
