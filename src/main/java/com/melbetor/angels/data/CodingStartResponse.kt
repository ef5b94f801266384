/*
 * Serializable start result whose fields all have defaults, so kotlinx.serialization can decode it
 * when keys are absent.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable

@Serializable
data class CodingStartResponse(
    val success: Boolean = false,
    val session: CodingSessionInfo? = null,
    val error: String = "",
)
