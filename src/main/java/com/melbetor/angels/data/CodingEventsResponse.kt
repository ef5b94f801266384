package com.melbetor.angels.data

import kotlinx.serialization.Serializable

/** A batch of coding events and pending requests, with the last sequence number seen. */
@Serializable
data class CodingEventsResponse(
    val success: Boolean = false,
    val events: List<CodingEvent> = emptyList(),
    val pendingRequests: List<CodingEvent> = emptyList(),
    val lastSeq: Int = 0,
    val error: String = "",
)
