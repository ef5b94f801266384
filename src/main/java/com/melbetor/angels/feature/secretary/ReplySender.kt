/*
 * Sends the typed reply for one secretary row through approveSecretaryAction on the given
 * coroutine scope. Before launching, it marks the row busy and drops any earlier error for it. On
 * a successful result it removes the saved draft and increments refreshTick. Otherwise it stores
 * the server's error for the row, or a fallback if that error is blank; busyId clears in both
 * cases.
 */
package com.melbetor.angels.feature.secretary

import androidx.compose.runtime.MutableState

import com.melbetor.angels.data.AgentRepository
import com.melbetor.angels.data.SecretaryAction

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Sends the reply text via `approveSecretaryAction(id, text)`; on success clears the draft and
 *  refreshes the list, otherwise records an error for the row. */
internal class ReplySender(
    private val repo: AgentRepository?,
    private val action: SecretaryAction,
    private val scope: CoroutineScope,
    private val actionErrors: MutableState<Map<String, String>>,
    private val busyId: MutableState<String?>,
    private val drafts: MutableState<Map<String, String>>,
    private val refreshTick: MutableState<Int>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        if (repo == null) {
            actionErrors.value = actionErrors.value + (action.id to "No server configured")
        } else {
            busyId.value = action.id
            actionErrors.value = actionErrors.value - action.id
            scope.launch {
                repo.approveSecretaryAction(action.id, text)
                    .onSuccess { res ->
                        if (res.success) {
                            // The draft is removed only on success, so a failed send keeps the
                            // typed text for another attempt.
                            drafts.value = drafts.value - action.id
                            refreshTick.value = refreshTick.value + 1
                        } else {
                            actionErrors.value = actionErrors.value + (action.id to res.error.ifBlank { "Could not send reply" })
                        }
                    }
                    .onFailure { e -> actionErrors.value = actionErrors.value + (action.id to (e.message ?: "Could not send reply")) }
                busyId.value = null
            }
        }
    }
}
