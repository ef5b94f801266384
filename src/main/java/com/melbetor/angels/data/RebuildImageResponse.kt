/*
 * Serializable reply to an image rebuild request; every field has a default, so absent JSON keys
 * decode as false or null.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable

@Serializable
data class RebuildImageResponse(
    val started: Boolean = false,
    val running: Boolean = false,
    val image: String? = null,
    val error: String? = null,
)
