/*
 * Decodes a stored session's name, file and role/content message list, each defaulting to empty.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable

@Serializable
data class SessionContentResponse(
    val name: String = "",
    val file: String = "",
    val messages: List<SessionMessage> = emptyList(),
)

@Serializable
data class SessionMessage(
    val role: String = "",
    val content: String = "",
)
