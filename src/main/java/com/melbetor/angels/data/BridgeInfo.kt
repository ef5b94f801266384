/*
 * Serializable result with a success flag, false by default, and a message, empty by default.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable

@Serializable
data class BridgeInfo(
    val success: Boolean = false,
    val message: String = ""
)
