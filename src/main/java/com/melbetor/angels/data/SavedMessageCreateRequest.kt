package com.melbetor.angels.data

import kotlinx.serialization.Serializable

/**
 * Request model for creating a new saved message
 */
@Serializable
data class SavedMessageCreateRequest(
    val text: String,
    val source: String = "mobile",
    val metadata: Map<String, String>? = null,
    val attachments: List<SavedMessageAttachment>? = null
)
