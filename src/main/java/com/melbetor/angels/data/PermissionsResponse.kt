/*
 * Serializable permissions response with the same fields as the request plus a name, again mapping
 * userCommands to user_commands.
 */
package com.melbetor.angels.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing fields decode to their defaults, so an absent name becomes an empty string.
 */
@Serializable
data class PermissionsResponse(
    val name: String = "",
    val admin: List<String> = emptyList(),
    @SerialName("user_commands")
    val userCommands: List<String> = listOf("help", "whoami"),
)
