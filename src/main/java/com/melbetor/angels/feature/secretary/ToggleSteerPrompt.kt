/*
 * Per-row click handler, built on each composition of SecretaryScreen, that writes the steerOpenId
 * and steerErrors holders the screen remembers. Both get new values rather than being changed in
 * place, so Compose sees every change.
 */
package com.melbetor.angels.feature.secretary

import androidx.compose.runtime.MutableState

import com.melbetor.angels.data.SecretaryAction

/** Toggles the open steer prompt for one row and clears that row's steer error. */
internal class ToggleSteerPrompt(
    private val action: SecretaryAction,
    private val steerOpenId: MutableState<String?>,
    private val steerErrors: MutableState<Map<String, String>>,
) : () -> Unit {
    override fun invoke() {
        // Same row again closes it; another row's id replaces it, so only one prompt is open.
        steerOpenId.value = if (steerOpenId.value == action.id) null else action.id
        // The error is cleared whether the prompt opens or closes.
        steerErrors.value = steerErrors.value - action.id
    }
}
