package com.melbetor.angels.ui.screen

/** "No content type" for the chat-session rows. */
internal val noContentType: (Any?) -> Nothing? = { null }
