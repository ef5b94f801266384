/*
 * Serializable payload for creating a persona; only the name is required, other fields default
 * when omitted.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable

@Serializable
data class CreatePersonaRequest(
    val name: String,
    val description: String = "",
    val instructions: String = ""
)
