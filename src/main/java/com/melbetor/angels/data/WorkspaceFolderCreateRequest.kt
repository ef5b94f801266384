/*
 * Serializable payload that carries a folder path and a name as two required strings.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable

@Serializable
data class WorkspaceFolderCreateRequest(
    val path: String,
    val name: String
)
