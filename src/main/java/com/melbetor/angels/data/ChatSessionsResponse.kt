/*
 * Serializable name plus chat-session list, both defaulting to empty when missing.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable

@Serializable
data class ChatSessionsResponse(
    val name: String = "",
    val sessions: List<ChatSessionInfo> = emptyList()
)
