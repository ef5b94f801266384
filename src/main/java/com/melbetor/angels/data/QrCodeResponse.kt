/*
 * Deserializes a QR code reply; the JSON key "qr" fills qrCode, and any missing key takes its
 * default.
 */
package com.melbetor.angels.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class QrCodeResponse(
    val name: String = "",
    @SerialName("qr")
    val qrCode: String? = null,
    val source: String? = null
)
