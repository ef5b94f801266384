/*
 * Supplies a Compose dispose handler that, on teardown, asks the repository to stop whatever
 * session id the shared state holds at that moment.
 */
package com.melbetor.angels.feature.coding

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

import com.melbetor.angels.data.AgentRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Stops the active coding session, if any, when the effect leaves composition. */
internal fun DisposableEffectScope.stopSessionOnDispose(
    repository: AgentRepository?,
    scope: CoroutineScope,
    sessionIdState: MutableState<String?>,
): DisposableEffectResult = onDispose {
    // Read at disposal time, so session changes made after setup are seen.
    val active = sessionIdState.value
    if (active != null && repository != null) {
        scope.launch { repository.stopCodingSession(active) }
    }
}
