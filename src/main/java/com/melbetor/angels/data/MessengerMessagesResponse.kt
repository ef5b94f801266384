/*
 * Carries a chat and its messages from a serialized reply; missing keys decode to false, null or
 * empty.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable

@Serializable
data class MessengerMessagesResponse(
    val success: Boolean = false,
    val chat: MessengerChat? = null,
    val messages: List<MessengerMessage> = emptyList(),
    val error: String = ""
)
