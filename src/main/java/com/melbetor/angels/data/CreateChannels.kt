/*
 * Channel toggles plus a token; omitted fields decode as false or empty.
 */
package com.melbetor.angels.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps two properties to snake_case keys.
 */
@Serializable
data class CreateChannels(
    val whatsapp: Boolean = false,
    @SerialName("whatsapp_cloud") val whatsappCloud: Boolean = false,
    val telegram: Boolean = false,
    @SerialName("telegram_token") val telegramToken: String = ""
)
