/*
 * Holds a serializable recreate result; each field takes its default when missing from input.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable

@Serializable
data class RecreateContainerResponse(
    val success: Boolean = false,
    val output: String = "",
    val error: String = "",
    val port: Int = 0
)
