package com.melbetor.angels.data

import kotlinx.serialization.Serializable

/**
 * Missing keys decode to defaults, so success stays false unless sent.
 */
@Serializable
data class MessengerLoginResponse(
    val success: Boolean = false,
    val status: String = "",
    val message: String = "",
    val error: String = "",
)
