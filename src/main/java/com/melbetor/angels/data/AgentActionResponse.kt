/*
 * Decoded agent action result; only success is required, and the other fields default to empty
 * strings.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable

@Serializable
data class AgentActionResponse(
    val success: Boolean,
    val action: String = "",
    val container: String = "",
    val output: String = "",
    val error: String = "",
)
