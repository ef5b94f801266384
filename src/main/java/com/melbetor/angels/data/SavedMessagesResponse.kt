package com.melbetor.angels.data

import kotlinx.serialization.Serializable

/**
 * A missing "messages" key decodes to an empty list, not an error.
 */
@Serializable
data class SavedMessagesResponse(
    val messages: List<SavedMessage> = emptyList(),
)
