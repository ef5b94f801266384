/*
 * Decodes a workspaces reply holding the workspace list, a string-to-string assignments map and a
 * home id.
 */
package com.melbetor.angels.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys fall back to defaults: success reads false and home_id becomes "home".
 */
@Serializable
data class AgentWorkspacesResponse(
    val success: Boolean = false,
    val workspaces: List<AgentWorkspace> = emptyList(),
    val assignments: Map<String, String> = emptyMap(),
    @SerialName("home_id") val homeId: String = "home",
    val error: String = ""
)
