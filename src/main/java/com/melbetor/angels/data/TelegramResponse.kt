/*
 * Carries Telegram bot settings and run status as a kotlinx.serialization model.
 */
package com.melbetor.angels.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let responses that omit any field still decode.
 */
@Serializable
data class TelegramResponse(
    val enabled: Boolean = false,
    @SerialName("bot_token") val botToken: String = "",
    @SerialName("has_token") val hasToken: Boolean = false,
    val status: String = "",
    val running: Boolean = false,
    val info: Map<String, String> = emptyMap(),
)
