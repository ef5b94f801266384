/*
 * Serializable reply to a coding prompt; missing fields decode as false, null result or empty
 * error.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class CodingPromptResponse(
    val success: Boolean = false,
    val result: JsonElement? = null,
    val error: String = "",
)
