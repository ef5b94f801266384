package com.melbetor.angels.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ForwardChannelConfig(
    val enabled: Boolean = false,
    val label: String = "",
    @SerialName("forward_to_whatsapp") val forwardToWhatsapp: Boolean = false,
    @SerialName("poll_minutes") val pollMinutes: Int = 0,
    @SerialName("notify_numbers") val notifyNumbers: String = "",
    val sources: List<String> = emptyList(),
    val source: String = "",
    val receive: Map<String, Boolean> = emptyMap(),
)
