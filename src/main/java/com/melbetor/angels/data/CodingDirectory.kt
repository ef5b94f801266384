/*
 * Serializable name and path pair; both fields have defaults, so input may omit either.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable

@Serializable
data class CodingDirectory(
    val name: String = "",
    val path: String = "",
)
