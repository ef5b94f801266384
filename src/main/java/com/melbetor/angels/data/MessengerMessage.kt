package com.melbetor.angels.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MessengerMessage(
    val id: String = "",
    @SerialName("chat_id") val chatId: String = "",
    @SerialName("sender_name") val senderName: String = "",
    val direction: String = "",
    @SerialName("sender_id") val senderId: String = "",
    val text: String = "",
    val status: String = "",
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("agent_ack") val agentAck: String = "",
)
