/*
 * Carries a serialized pairing reply as strings and a success flag; missing keys decode to false
 * or empty.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable

@Serializable
data class MessengerPairingResponse(
    val success: Boolean = false,
    val provider: String = "",
    val status: String = "",
    val qr: String = "",
    val message: String = "",
    val error: String = ""
)
