/*
 * Serializable record of two integer counters, read from the JSON keys last_message_id and pts,
 * each defaulting to zero when absent.
 */
package com.melbetor.angels.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupUpdatesState(
    @SerialName("last_message_id") val lastMessageId: Int = 0,
    @SerialName("pts") val pts: Int = 0
)
