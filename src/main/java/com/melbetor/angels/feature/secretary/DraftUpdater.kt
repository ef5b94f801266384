package com.melbetor.angels.feature.secretary

import androidx.compose.runtime.MutableState

import com.melbetor.angels.data.SecretaryAction

/** Stores the reply draft text typed for one action, keyed by the action id. */
internal class DraftUpdater(
    private val action: SecretaryAction,
    private val drafts: MutableState<Map<String, String>>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        // Assigns a fresh map; a later text for the same id replaces the earlier.
        drafts.value = drafts.value + (action.id to text)
    }
}
