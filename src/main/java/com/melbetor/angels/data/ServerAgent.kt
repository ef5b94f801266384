/*
 * Pairs an Agent with the server it belongs to; when server_name is missing from the JSON, it
 * decodes as an empty string.
 */
package com.melbetor.angels.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ServerAgent(
    val agent: Agent,
    @SerialName("server_id") val serverId: String,
    @SerialName("server_name") val serverName: String = ""
)
