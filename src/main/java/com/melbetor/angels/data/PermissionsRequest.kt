/*
 * Serializable permissions request whose userCommands property is read and written under the JSON
 * key user_commands.
 */
package com.melbetor.angels.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields absent from input decode to an empty admin list and the commands help and whoami.
 */
@Serializable
data class PermissionsRequest(
    val admin: List<String> = emptyList(),
    @SerialName("user_commands")
    val userCommands: List<String> = listOf("help", "whoami"),
)
