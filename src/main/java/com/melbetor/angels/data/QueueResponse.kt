/*
 * Serializable queue model: a name plus its tasks, both defaulting to empty.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable

@Serializable
data class QueueResponse(
    val name: String = "",
    val tasks: List<QueueTask> = emptyList()
)
