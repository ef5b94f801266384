/*
 * Dismisses one secretary item through the repository as a row's tap callback, working on the
 * coroutine scope and the Compose state maps it is given. Before launching, it marks the row busy
 * and clears any earlier error for it. A successful result increments refreshTick. A failed result
 * or a thrown failure stores a per-row message in actionErrors, and busyId is reset after either
 * outcome.
 */
package com.melbetor.angels.feature.secretary

import androidx.compose.runtime.MutableState

import com.melbetor.angels.data.AgentRepository
import com.melbetor.angels.data.SecretaryAction

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Dismisses the item (`dismissSecretaryAction`) and refreshes the list on success; otherwise
 *  records an error for the row. */
internal class DismissAction(
    private val repo: AgentRepository?,
    private val action: SecretaryAction,
    private val scope: CoroutineScope,
    private val actionErrors: MutableState<Map<String, String>>,
    private val busyId: MutableState<String?>,
    private val refreshTick: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        if (repo == null) {
            // With no repository nothing is launched and busyId is left untouched, so only the
            // error map changes.
            actionErrors.value = actionErrors.value + (action.id to "No server configured")
        } else {
            busyId.value = action.id
            actionErrors.value = actionErrors.value - action.id
            scope.launch {
                repo.dismissSecretaryAction(action.id)
                    .onSuccess { res ->
                        if (res.success) {
                            refreshTick.value = refreshTick.value + 1
                        } else {
                            actionErrors.value = actionErrors.value + (action.id to res.error.ifBlank { "Could not discard item" })
                        }
                    }
                    .onFailure { e -> actionErrors.value = actionErrors.value + (action.id to (e.message ?: "Could not discard item")) }
                busyId.value = null
            }
        }
    }
}
