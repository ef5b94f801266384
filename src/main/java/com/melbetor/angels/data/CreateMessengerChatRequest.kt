/*
 * Serializable request body creating a messenger chat under an account, with kind defaulting to
 * "direct".
 */
package com.melbetor.angels.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreateMessengerChatRequest(
    @SerialName("account_id") val accountId: String,
    val title: String,
    val kind: String = "direct",
)
