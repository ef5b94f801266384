/*
 * Serializable model selection where provider and model must be present, while reasoning, base_url
 * and api_key fall back to their defaults when missing.
 */
package com.melbetor.angels.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ModelRequest(
    val provider: String,
    val model: String,
    val reasoning: String = "medium",
    @SerialName("base_url")
    val baseUrl: String = "",
    @SerialName("api_key")
    val apiKey: String = "",
)
