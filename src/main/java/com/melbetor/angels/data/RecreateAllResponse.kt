/*
 * Serializable reply to a recreate-all request; absent JSON keys decode as false and an empty
 * results map.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable

@Serializable
data class RecreateAllResponse(
    val success: Boolean = false,
    val results: Map<String, Boolean> = emptyMap(),
)
