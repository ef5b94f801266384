/*
 * Serializable workspace entry record whose mimeType and modifiedAt fields map to snake_case keys.
 */
package com.melbetor.angels.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so input with missing keys still decodes.
 */
@Serializable
data class WorkspaceItem(
    val name: String = "",
    val path: String = "",
    val kind: String = "file",
    @SerialName("mime_type") val mimeType: String = "",
    val size: Long = 0,
    @SerialName("modified_at") val modifiedAt: String = "",
    val error: String? = null
)
