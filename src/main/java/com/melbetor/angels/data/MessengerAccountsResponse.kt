/*
 * Serializable reply carrying messenger accounts; missing fields decode as false, empty list,
 * empty text.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable

@Serializable
data class MessengerAccountsResponse(
    val success: Boolean = false,
    val accounts: List<MessengerAccount> = emptyList(),
    val error: String = ""
)
