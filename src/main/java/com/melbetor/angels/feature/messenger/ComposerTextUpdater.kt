/*
 * Writes each new field value straight into the shared composerText state.
 */
package com.melbetor.angels.feature.messenger

import androidx.compose.runtime.MutableState

internal class ComposerTextUpdater(
    private val composerText: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        composerText.value = text
    }
}
