/*
 * Serializable body that carries a single content string for a request.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable

@Serializable
data class ContentRequest(
    val content: String,
)
