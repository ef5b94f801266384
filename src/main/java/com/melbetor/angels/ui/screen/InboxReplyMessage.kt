/*
 * Immutable pair of a role string and its message content.
 */
package com.melbetor.angels.ui.screen

data class InboxReplyMessage(
    val role: String,
    val content: String,
)
