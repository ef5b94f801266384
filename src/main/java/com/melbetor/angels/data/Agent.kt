/*
 * Holds one agent's record for kotlinx.serialization, where each property is keyed by its own name
 * except whatsappTransport.
 */
package com.melbetor.angels.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing whatsapp_transport, telegram or type keys decode to their defaults, while a missing key
 * for any other property makes decoding fail.
 */
@Serializable
data class Agent(
    val name: String,
    val status: String,
    val running: Boolean,
    val bridge: String,
    val port: String,
    val whatsapp: Boolean,
    @SerialName("whatsapp_transport") val whatsappTransport: String = "whatsapp",
    val phone: String,
    val lang: String,
    val persona: String,
    val telegram: String = "",
    val type: String = "container",
)
