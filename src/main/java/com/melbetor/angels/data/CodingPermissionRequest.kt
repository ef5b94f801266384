/*
 * Serializable request id with an optional option id, null when absent.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable

@Serializable
data class CodingPermissionRequest(
    val requestId: String,
    val optionId: String? = null
)
