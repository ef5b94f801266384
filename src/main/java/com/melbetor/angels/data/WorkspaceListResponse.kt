/*
 * Decoded workspace listing reply; defaults let absent JSON keys decode as false, empty or null.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable

@Serializable
data class WorkspaceListResponse(
    val success: Boolean = false,
    val path: String = "",
    val root: String = "",
    val items: List<WorkspaceItem> = emptyList(),
    val error: String? = null
)
