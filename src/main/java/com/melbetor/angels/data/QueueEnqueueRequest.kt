/*
 * Carries a queue entry's type and payload as two required strings for kotlinx serialization.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable

@Serializable
data class QueueEnqueueRequest(
    val type: String,
    val payload: String
)
