package com.melbetor.angels.data

import kotlinx.serialization.Serializable

/**
 * Response model for creating a saved message
 */
@Serializable
data class SavedMessageCreateResponse(
    val success: Boolean = false,
    val message: SavedMessage? = null,
    val error: String = ""
)
