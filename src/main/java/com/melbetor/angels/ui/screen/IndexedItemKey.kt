/*
 * Adapts an (index, message) key function to index-only lookup through items[idx].
 */
package com.melbetor.angels.ui.screen

import com.melbetor.angels.data.ChatMessage

internal fun indexedItemKey(
    key: (Int, ChatMessage) -> Any,
    items: List<ChatMessage>
): (Int) -> Any = { idx -> key(idx, items[idx]) }
