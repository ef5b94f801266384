package com.melbetor.angels.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to empty, so absent keys decode fine; apiId and apiHash use snake_case
 * names.
 */
@Serializable
data class MessengerLoginRequest(
    val phone: String = "",
    val code: String = "",
    val password: String = "",
    @SerialName("api_id") val apiId: String = "",
    @SerialName("api_hash") val apiHash: String = "",
)
