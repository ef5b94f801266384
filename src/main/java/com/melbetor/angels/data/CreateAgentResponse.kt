/*
 * Creation outcome; name and error decode as empty when their keys are absent.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable

@Serializable
data class CreateAgentResponse(
    val success: Boolean,
    val name: String = "",
    val error: String = ""
)
