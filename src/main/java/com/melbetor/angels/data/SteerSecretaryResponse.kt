/*
 * Serializable reply with a success flag, an optional SecretaryAction and error text, all with
 * defaults.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable

@Serializable
data class SteerSecretaryResponse(
    val success: Boolean = false,
    val action: SecretaryAction? = null,
    val error: String = ""
)
