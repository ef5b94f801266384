/*
 * Starts a coroutine in the given scope that runs loadItems with the settings and current path,
 * passing it three callbacks that write the list, loading flag and error states.
 */
package com.melbetor.angels.feature.workspace

import androidx.compose.runtime.MutableState
import com.melbetor.angels.data.Settings
import com.melbetor.angels.data.WorkspaceItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Reloads the listing of the current workspace folder in the background.
internal class LaunchWorkspaceLoad(
    private val scope: CoroutineScope,
    private val settings: Settings,
    private val currentPath: MutableState<String>,
    private val items: MutableState<List<WorkspaceItem>>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>
) : () -> Unit {
    /**
     * Returns right away; each call starts a separate load and does not cancel an earlier one.
     */
    override fun invoke() {
        scope.launch {
            // The path is read when the coroutine body runs, not when invoke is called.
            loadItems(settings, currentPath.value, ItemsUpdater(items), LoadingUpdater(loading), ErrorUpdater(error))
        }
    }
}
