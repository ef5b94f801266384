/*
 * Holds one server's connection settings as serializable data, with the JSON key api_key mapped to
 * apiKey.
 */
package com.melbetor.angels.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When the JSON has no name, it decodes as empty, and when it has no active, it decodes as true.
 */
@Serializable
data class ServerConfig(
    val id: String,
    val url: String,
    @SerialName("api_key") val apiKey: String,
    val name: String = "",
    val active: Boolean = true
)
