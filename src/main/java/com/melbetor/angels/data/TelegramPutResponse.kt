/*
 * Serializable result whose defaults make absent keys decode as success false with bridge null.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable

@Serializable
data class TelegramPutResponse(
    val success: Boolean = false,
    val bridge: BridgeInfo? = null,
)
