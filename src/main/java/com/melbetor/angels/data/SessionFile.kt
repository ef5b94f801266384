/*
 * Describes one session entry decoded from JSON with kotlinx.serialization; the JSON key
 * display_name fills displayName.
 */
package com.melbetor.angels.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each field has a default, so absent keys decode as empty text or zero size instead of failing.
 */
@Serializable
data class SessionFile(
    val name: String = "",
    @SerialName("display_name") val displayName: String = "",
    val kind: String = "",
    val size: Long = 0,
    val modified: String = ""
)
