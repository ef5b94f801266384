package com.melbetor.angels.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChatSessionInfo(
    val id: String = "",
    val preview: String = "",
    @SerialName("message_count") val messageCount: Int = 0,
    @SerialName("updated_at") val updatedAt: String = "",
    @SerialName("last_message") val lastMessage: String? = null,
)
