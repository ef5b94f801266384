/*
 * Keys each chat item by its message id and ignores the index.
 */
package com.melbetor.angels.ui.screen

import com.melbetor.angels.data.ChatMessage

internal val MessageIdKey: (Int, ChatMessage) -> Any = { _, m -> m.id }
