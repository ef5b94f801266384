/*
 * Serializable response wrapping a success flag, a list of events and error text; absent fields
 * decode to false, empty list and empty text.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable

@Serializable
data class MessengerEventsResponse(
    val success: Boolean = false,
    val events: List<MessengerEvent> = emptyList(),
    val error: String = ""
)
