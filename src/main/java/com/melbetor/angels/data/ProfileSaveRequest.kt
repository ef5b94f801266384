/*
 * Serializable body holding a display name and a description, with displayName written under the
 * display_name key.
 */
package com.melbetor.angels.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProfileSaveRequest(
    @SerialName("display_name") val displayName: String = "",
    val description: String = ""
)
