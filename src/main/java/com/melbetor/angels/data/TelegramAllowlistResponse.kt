/*
 * Serializable name, users string and enabled flag; any field missing when decoding takes its
 * default.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable

@Serializable
data class TelegramAllowlistResponse(
    val name: String = "",
    val users: String = "",
    val enabled: Boolean = false
)
