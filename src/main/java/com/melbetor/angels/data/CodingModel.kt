/*
 * Serializable record of one model, keyed by its modelId.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input missing any field.
 */
@Serializable
data class CodingModel(
    val modelId: String = "",
    val name: String = "",
    val description: String? = null
)
