/*
 * Describes one file attached to a chat message; size defaults to 0.
 */
package com.melbetor.angels.ui.screen

internal data class ChatAttachment(
    val name: String,
    val path: String,
    val mime: String,
    val size: Long = 0L,
)
