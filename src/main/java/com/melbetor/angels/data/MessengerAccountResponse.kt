/*
 * Serializable reply carrying one optional messenger account, a success flag and error text.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable

@Serializable
data class MessengerAccountResponse(
    val success: Boolean = false,
    val account: MessengerAccount? = null,
    val error: String = ""
)
