package com.melbetor.angels.data

/**
 * One chat bubble. Built with text = …, read as content; never sent over the wire.
 */
data class ChatMessage(val id: Long, val role: String, val text: String) {
    val content: String get() = text
}
