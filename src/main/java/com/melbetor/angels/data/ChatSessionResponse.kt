package com.melbetor.angels.data

import kotlinx.serialization.Serializable

@Serializable
data class ChatSessionResponse(
    val session: ChatSessionDetail? = null,
)

@Serializable
data class ChatSessionDetail(
    val id: String = "",
    val messages: List<SessionMessage> = emptyList(),
)
