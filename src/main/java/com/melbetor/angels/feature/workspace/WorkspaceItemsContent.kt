/*
 * Fills a lazy list with one row per workspace item, keyed by path. Tapping a folder row moves
 * into it by writing the current path, and the delete action stores the item in the state that
 * asks for confirmation.
 */
package com.melbetor.angels.feature.workspace

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import com.melbetor.angels.data.WorkspaceItem

internal class WorkspaceItemsContent(
    private val itemsState: MutableState<List<WorkspaceItem>>,
    private val isDarkTheme: Boolean,
    private val currentPath: MutableState<String>,
    private val deleteConfirm: MutableState<WorkspaceItem?>
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        val items = itemsState.value
        // Paths act as list keys, so they must be unique within the list, because Compose rejects
        // a key that is used twice.
        scope.items(items, key = { it.path }) { item ->
            WorkspaceItemRow(
                item = item,
                isDarkTheme = isDarkTheme,
                onTap = onTap@{
                    // Only folders can be opened; files are ignored.
                    if (item.kind != "folder") return@onTap
                    // Only the path is written here; the listing is not reloaded in this class.
                    currentPath.value = item.path
                },
                onDelete = onDelete@{ deleteConfirm.value = item }
            )
        }
    }
}
