package com.melbetor.angels.ui.screen

import com.melbetor.angels.data.ChatMessage

// Items carry no content type; the element is still read for the given index.
internal fun indexedItemContentType(
    items: List<ChatMessage>
): (Int) -> Any? = { idx ->
    items[idx]
    null
}
