/*
 * Serializable result counts and errors; every field has a default, so absent keys still decode.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable

@Serializable
data class SocialRunResponse(
    val success: Boolean = false,
    val scanned: Int = 0,
    val added: Int = 0,
    val sent: Int = 0,
    val errors: List<String> = emptyList(),
    val error: String = "",
)
