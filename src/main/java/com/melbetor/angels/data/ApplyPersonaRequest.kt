/*
 * Serializable request carrying a path plus a language code, which defaults to "en".
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable

@Serializable
data class ApplyPersonaRequest(
    val path: String,
    val lang: String = "en"
)
