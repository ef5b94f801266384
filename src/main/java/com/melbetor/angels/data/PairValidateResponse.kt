/*
 * Holds a pairing validation reply; defaults let JSON missing any field still decode, as false or
 * empty.
 */
package com.melbetor.angels.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PairValidateResponse(
    val success: Boolean = false,
    @SerialName("api_key") val apiKey: String = "",
    val error: String = "",
    val message: String = ""
)
