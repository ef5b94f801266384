/*
 * Decodes a conversation reply from snake_case JSON; defaults let any missing key still decode,
 * leaving error null when absent.
 */
package com.melbetor.angels.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ConverseResponse(
    val response: String = "",
    @SerialName("session_id") val sessionId: String = "",
    @SerialName("message_count") val messageCount: Int = 0,
    val error: String? = null,
)
