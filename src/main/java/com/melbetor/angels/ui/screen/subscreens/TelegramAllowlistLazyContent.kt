/*
 * Adds one rounded, surface-colored card per allowlisted user id to a lazy list and passes each
 * card's content its id along with the shared list state.
 */
package com.melbetor.angels.ui.screen.subscreens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import com.melbetor.angels.ui.screen.SubColors

internal fun LazyListScope.telegramAllowlistLazyContent(
    itemsState: MutableState<List<String>>,
    colors: SubColors,
) {
    // Iterates over a copy of the current list, not the state object itself.
    val items = itemsState.value.toList()
    items(
        items = items,
        key = { it },
    ) { userId ->
        Card(shape = RoundedCornerShape(6.dp), colors = CardDefaults.cardColors(containerColor = colors.surface)) {
            telegramAllowlistCardContent(colors, userId, itemsState)
        }
    }
}
