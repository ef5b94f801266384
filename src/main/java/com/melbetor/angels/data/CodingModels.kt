package com.melbetor.angels.data

import kotlinx.serialization.Serializable

/**
 * Information about available models.
 */
@Serializable
data class CodingModels(
    val currentModelId: String? = null,
    val availableModels: List<CodingModel> = emptyList()
)
