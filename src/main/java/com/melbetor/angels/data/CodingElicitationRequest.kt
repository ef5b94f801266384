/*
 * Serializable request of requestId, action and JSON content; only content may be omitted, and
 * then decodes as an empty object.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class CodingElicitationRequest(
    val requestId: String,
    val action: String,
    val content: JsonObject = JsonObject(emptyMap()),
)
