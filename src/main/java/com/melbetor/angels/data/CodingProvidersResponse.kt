/*
 * Decoded reply of success, home, providers and error, each defaulting when absent.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable

@Serializable
data class CodingProvidersResponse(
    val success: Boolean = false,
    val home: String = "",
    val providers: List<CodingProvider> = emptyList(),
    val error: String = "",
)
