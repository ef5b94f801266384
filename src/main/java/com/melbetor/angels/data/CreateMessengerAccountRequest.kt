/*
 * Serializable request body for a messenger account; only provider is required, the other fields
 * default to empty strings.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable

@Serializable
data class CreateMessengerAccountRequest(
    val provider: String,
    val label: String = "",
    val phone: String = "",
    val username: String = "",
)
