package com.melbetor.angels.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so replies missing any key still decode.
 */
@Serializable
data class ForwardResponse(
    val success: Boolean = false,
    val forwarded: Int = 0,
    @SerialName("total_found") val totalFound: Int = 0,
    val skipped: Int = 0,
    val errors: List<String> = emptyList(),
    val error: String = ""
)
