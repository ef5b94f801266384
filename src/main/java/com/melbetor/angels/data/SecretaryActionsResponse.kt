/*
 * Serializable reply carrying secretary actions; missing JSON keys decode to false, an empty list
 * and an empty error.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable

@Serializable
data class SecretaryActionsResponse(
    val success: Boolean = false,
    val actions: List<SecretaryAction> = emptyList(),
    val error: String = "",
)
