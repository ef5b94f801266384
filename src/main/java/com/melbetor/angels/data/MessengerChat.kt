package com.melbetor.angels.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MessengerChat(
    val id: String = "",
    @SerialName("account_id") val accountId: String = "",
    val title: String = "",
    val kind: String = "",
    @SerialName("unread_count") val unreadCount: Int = 0,
    val provider: String = "",
    @SerialName("last_message") val lastMessage: String = "",
    @SerialName("last_message_at") val lastMessageAt: String = "",
)
