/*
 * Renders a list of strings held in shared mutable state as lazy-list items, one rounded card per
 * entry, and hands each card's body to AllowlistEntryContent with the same state.
 */
package com.melbetor.angels.ui.screen.subscreens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import com.melbetor.angels.ui.screen.SubColors

private class AllowlistContent(private val itemsState: MutableState<List<String>>, private val c: SubColors) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // Snapshot of the current allowlist entries
        val items = itemsState.value.toList()
        // Each entry string is its own key, so entries must be unique; a keyed item keeps its
        // identity when the list changes.
        lazyColumn.items(
            count = items.size,
            key = { idx -> items[idx] }
        ) { idx ->
            val number = items[idx]

            Card(
                shape = RoundedCornerShape(6.dp),
                colors = CardDefaults.cardColors(containerColor = c.surface)
            ) {
                AllowlistEntryContent(c, number, itemsState)
            }
        }
    }
}
