/*
 * Serializable message request whose sessionId uses the key session_id and defaults to null.
 */
package com.melbetor.angels.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ConverseRequest(
    val message: String,
    @SerialName("session_id") val sessionId: String? = null,
)
