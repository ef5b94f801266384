/*
 * Serializable profile that reads the display_name key into displayName; any missing field falls
 * back to its default, and photo defaults to null.
 */
package com.melbetor.angels.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProfileResponse(
    @SerialName("display_name") val displayName: String = "",
    val description: String = "",
    val photo: String? = null
)
