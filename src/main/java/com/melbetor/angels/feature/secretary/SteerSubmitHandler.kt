package com.melbetor.angels.feature.secretary

import androidx.compose.runtime.MutableState
import com.melbetor.angels.data.AgentRepository
import com.melbetor.angels.data.SecretaryAction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Runs one guided "teach the agent" rewrite for a secretary action.
 *
 * Given the user's teach-the-agent prompt, it asks the repository to rewrite the reply. On success the row
 * swaps in the new text, the draft follows, the prompt is cleared, the teach-the-agent box collapses and the
 * screen refreshes; on failure the error lands under the prompt and the box stays open to retry. Errors clear
 * on every fresh submit.
 */
internal class SteerSubmitHandler(
    private val action: SecretaryAction,
    private val repo: AgentRepository?,
    private val scope: CoroutineScope,
    private val steerErrorsState: MutableState<Map<String, String>>,
    private val busyIdState: MutableState<String?>,
    private val steeringIdState: MutableState<String?>,
    private val actionsState: MutableState<List<SecretaryAction>>,
    private val draftsState: MutableState<Map<String, String>>,
    private val steerPromptsState: MutableState<Map<String, String>>,
    private val steerOpenIdState: MutableState<String?>,
    private val refreshTickState: MutableState<Int>,
) : (String) -> Unit {

    /**
     * Validation failures store an error and return before the busy flags are set, so no spinner
     * shows for them.
     */
    override fun invoke(prompt: String) {
        val id = action.id
        if (prompt.isBlank()) {
            steerErrorsState.value = steerErrorsState.value + (id to "Tell the agent what it should know.")
            return
        }
        val r = repo ?: run {
            steerErrorsState.value = steerErrorsState.value + (id to "No server configured"); return
        }
        busyIdState.value = id; steeringIdState.value = id
        // A fresh submit clears the previous error for this row before the request starts.
        steerErrorsState.value = steerErrorsState.value - id
        scope.launch {
            // The prompt is trimmed only here; the blank check above has already ruled out an
            // empty result.
            r.steerSecretaryAction(id, prompt.trim()).onSuccess { res ->
                if (res.success) {
                    val updated = res.action
                    // A success with no action still clears the prompt and closes the box, but
                    // leaves the row and draft unchanged.
                    if (updated != null) {
                        actionsState.value = actionsState.value.map { if (it.id == id) updated else it }
                        draftsState.value = draftsState.value + (id to updated.text)
                    }
                    steerPromptsState.value = steerPromptsState.value - id
                    steerOpenIdState.value = null
                    // Refresh so the screen reflects the rewritten reply.
                    refreshTickState.value = refreshTickState.value + 1
                } else {
                    // A blank server error falls back to a generic message so the row never shows
                    // an empty error.
                    steerErrorsState.value =
                        steerErrorsState.value + (id to res.error.ifBlank { "Could not regenerate the reply" })
                }
            }.onFailure {
                steerErrorsState.value =
                    steerErrorsState.value + (id to (it.message ?: "Could not regenerate the reply"))
            }
            // Runs after both the success and failure branches, so the busy flags reset whatever
            // the outcome.
            steeringIdState.value = null; busyIdState.value = null
        }
    }
}
