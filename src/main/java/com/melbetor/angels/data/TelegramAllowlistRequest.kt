/*
 * Serializable request body with a single users string that has no default, so decoding fails
 * without it.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable

@Serializable
data class TelegramAllowlistRequest(
    val users: String
)
