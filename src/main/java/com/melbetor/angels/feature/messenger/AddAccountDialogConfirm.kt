package com.melbetor.angels.feature.messenger

import androidx.compose.runtime.MutableState

internal class AddAccountDialogConfirm(
    private val providers: List<Triple<String, String, String>>,
    private val onCreate: (String, String) -> Unit,
    private val providerState: MutableState<String>,
    private val labelState: MutableState<String>,
) : () -> Unit {
    /**
     * Throws if the selected provider matches no entry's first value.
     */
    override fun invoke() {
        // The selected provider's default label is used when no label was entered
        val fallback = providers.first { it.first == providerState.value }.second
        // Whitespace-only labels use the fallback; others are trimmed, so "  Work " becomes
        // "Work".
        onCreate(providerState.value, labelState.value.trim().ifBlank { fallback })
    }
}
