/*
 * Serializable prompt payload: text is required, while instruction and JSON-object attachments
 * default to empty when missing.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class CodingPromptRequest(
    val text: String,
    val instruction: String = "",
    val attachments: List<JsonObject> = emptyList()
)
