/*
 * Serializable result carrying one chat; absent fields default to false, null and empty error.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable

@Serializable
data class MessengerChatResponse(
    val success: Boolean = false,
    val chat: MessengerChat? = null,
    val error: String = ""
)
