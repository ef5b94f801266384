/*
 * Serializable status record with three flags, a status text and raw JSON info; every field has a
 * default, so JSON with missing keys still decodes.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class WhatsAppStatus(
    val enabled: Boolean = false,
    val paired: Boolean = false,
    val running: Boolean = false,
    val status: String = "",
    val info: JsonObject = JsonObject(emptyMap())
)
