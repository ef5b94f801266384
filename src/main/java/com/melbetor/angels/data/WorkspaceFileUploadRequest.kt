/*
 * Serializable request holding a target path, a file name and string content.
 */
package com.melbetor.angels.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WorkspaceFileUploadRequest(
    val path: String,
    val name: String,
    val content: String,
    @SerialName("mime_type")
    val mimeType: String = "application/octet-stream",
    val overwrite: Boolean = true,
)
