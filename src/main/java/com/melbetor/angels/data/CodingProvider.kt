/*
 * Serializable coding provider record; missing fields decode as empty strings, false flags or a
 * null command.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable

@Serializable
data class CodingProvider(
    val id: String = "",
    val name: String = "",
    val description: String = "",
    val available: Boolean = false,
    val bundled: Boolean = false,
    val command: String? = null,
)
