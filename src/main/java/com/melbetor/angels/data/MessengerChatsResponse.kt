/*
 * Serializable chat-list result whose absent fields default to false, no chats and an empty error.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable

@Serializable
data class MessengerChatsResponse(
    val success: Boolean = false,
    val chats: List<MessengerChat> = emptyList(),
    val error: String = ""
)
