/*
 * Serializable request body holding a single message string, encoded with kotlinx.serialization.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable

@Serializable
data class WhatsAppSessionSendRequest(
    val message: String
)
