/*
 * Models a saved message and its attached files as decoded from JSON. Every field has a default,
 * so absent keys become zero, empty text or null maps and lists.
 */
package com.melbetor.angels.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SavedMessage(
    val id: Long = 0,
    val text: String = "",
    val source: String = "",
    @SerialName("created_at") val createdAt: String = "",
    val metadata: Map<String, String>? = null,
    val attachments: List<SavedMessageAttachment>? = null,
)

@Serializable
data class SavedMessageAttachment(
    val name: String = "",
    val path: String = "",
    @SerialName("mime_type") val mimeType: String = "",
    val size: Long = 0,
)
