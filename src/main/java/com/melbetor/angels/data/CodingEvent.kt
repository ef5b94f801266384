package com.melbetor.angels.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * A single coding event: an optional sequence number, a type tag and a
 * JSON payload whose shape depends on the type.
 */
@Serializable
data class CodingEvent(
    val seq: Int? = null,
    val type: String = "",
    val payload: JsonObject = JsonObject(emptyMap()),
)
