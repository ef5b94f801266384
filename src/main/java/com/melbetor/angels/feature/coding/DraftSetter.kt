/*
 * Turns the draft state into a plain text callback that overwrites the draft with each new value.
 */
package com.melbetor.angels.feature.coding

import androidx.compose.runtime.MutableState

internal class DraftSetter(
    private val draftDelegate: MutableState<String>
) : (String) -> Unit {
    override fun invoke(text: String) {
        draftDelegate.value = text
    }
}
