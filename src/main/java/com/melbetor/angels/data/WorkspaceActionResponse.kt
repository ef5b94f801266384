/*
 * Serializable action result whose fields all have defaults, so absent JSON keys still decode.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable

@Serializable
data class WorkspaceActionResponse(
    val success: Boolean = false,
    val item: WorkspaceItem? = null,
    val error: String? = null,
)
