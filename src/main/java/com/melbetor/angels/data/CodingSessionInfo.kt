/*
 * Serializable session record; every field defaults, and models stays null when absent.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable

@Serializable
data class CodingSessionInfo(
    val id: String = "",
    val provider: String = "",
    val cwd: String = "",
    val models: CodingModels? = null,
)
