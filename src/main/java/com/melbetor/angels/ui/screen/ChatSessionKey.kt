package com.melbetor.angels.ui.screen

import com.melbetor.angels.data.ChatSessionInfo

/** Key for a chat-session list item: the session's id. */
internal val chatSessionKey: (ChatSessionInfo) -> Any = { it.id }
