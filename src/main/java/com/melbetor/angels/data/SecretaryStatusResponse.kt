/*
 * Serializable secretary status reply; missing keys take their defaults, so decoding an empty
 * object gives idle, unsuccessful and no reply allowed.
 */
package com.melbetor.angels.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SecretaryStatusResponse(
    val success: Boolean = false,
    val state: String = "idle",
    val agent: String = "",
    @SerialName("may_reply")
    val mayReply: Boolean = false,
    val error: String = "",
)
