package com.melbetor.angels.feature.secretary

import androidx.compose.runtime.MutableState

import com.melbetor.angels.data.SecretaryAction

/** Holder for the steer-prompt text: typing replaces any prior prompt and clears the steer error. */
internal class SteerPromptUpdater(
    private val action: SecretaryAction,
    private val steerPrompts: MutableState<Map<String, String>>,
    private val steerErrors: MutableState<Map<String, String>>,
) : (String) -> Unit {
    override fun invoke(prompt: String) {
        // Stores the whole text on each call, replacing the row's previous prompt.
        steerPrompts.value = steerPrompts.value + (action.id to prompt)
        // Any error for this row is dropped on every edit, even to empty text.
        steerErrors.value = steerErrors.value - action.id
    }
}
