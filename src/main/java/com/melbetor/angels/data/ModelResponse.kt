/*
 * Serializable named model configuration in which every field has a default, so a JSON object
 * missing any of these keys still decodes.
 */
package com.melbetor.angels.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ModelResponse(
    val name: String = "",
    val provider: String = "",
    val model: String = "",
    val reasoning: String = "medium",
    @SerialName("base_url")
    val baseUrl: String = "",
    @SerialName("api_key")
    val apiKey: String = "",
)
