/*
 * Exposes the item-list Compose state as a callback; each call replaces the whole list, so readers
 * of the state see the new one.
 */
package com.melbetor.angels.feature.workspace

import androidx.compose.runtime.MutableState
import com.melbetor.angels.data.WorkspaceItem

internal class ItemsUpdater(
    private val items: MutableState<List<WorkspaceItem>>
) : (List<WorkspaceItem>) -> Unit {
    override fun invoke(newItems: List<WorkspaceItem>) {
        items.value = newItems
    }
}
