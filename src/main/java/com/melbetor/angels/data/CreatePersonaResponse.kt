/*
 * Serializable result of creating a persona; any field missing from decoded input takes its
 * default.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable

@Serializable
data class CreatePersonaResponse(
    val success: Boolean = false,
    val error: String = "",
    val path: String = ""
)
