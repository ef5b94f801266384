/*
 * Generic reply with a success flag, error text and message text, defaulting to false and empty.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable

@Serializable
data class SimpleResponse(
    val success: Boolean = false,
    val error: String = "",
    val message: String = "",
)
