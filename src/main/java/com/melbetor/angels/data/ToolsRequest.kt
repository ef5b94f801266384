/*
 * Serializable payload naming one toolset and whether to enable or disable it.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable

@Serializable
data class ToolsRequest(
    val toolset: String,
    val enable: Boolean,
)
