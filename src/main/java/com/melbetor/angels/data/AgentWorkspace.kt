/*
 * Serializable workspace record; every field defaults to empty, and JSON key created_at maps to
 * createdAt.
 */
package com.melbetor.angels.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AgentWorkspace(
    val id: String = "",
    val name: String = "",
    val color: String = "",
    @SerialName("created_at") val createdAt: String = ""
)
