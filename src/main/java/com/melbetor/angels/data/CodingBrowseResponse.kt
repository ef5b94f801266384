/*
 * Serializable directory-browse result whose success defaults to false and parent to null when the
 * fields are absent.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable

@Serializable
data class CodingBrowseResponse(
    val success: Boolean = false,
    val path: String = "",
    val parent: String? = null,
    val directories: List<CodingDirectory> = emptyList(),
    val error: String = ""
)
