package com.melbetor.angels.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ── Telegram messenger types ────────────────────────────────────────

@Serializable
data class TelegramRequest(
    @SerialName("bot_token") val botToken: String,
)
