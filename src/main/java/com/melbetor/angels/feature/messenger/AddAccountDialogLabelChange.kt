/*
 * Stores each edited label text in the shared state that confirming reads.
 */
package com.melbetor.angels.feature.messenger

import androidx.compose.runtime.MutableState

internal class AddAccountDialogLabelChange(
    private val labelState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(label: String) { labelState.value = label }
}
