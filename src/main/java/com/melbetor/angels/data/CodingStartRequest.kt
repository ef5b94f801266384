/*
 * Serializable payload carrying a provider string and a working-directory path for a start
 * request.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable

@Serializable
data class CodingStartRequest(
    val provider: String,
    val cwd: String,
)
