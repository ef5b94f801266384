/*
 * Serializable queue task record; missing fields decode to zero or empty defaults.
 */
package com.melbetor.angels.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class QueueTask(
    val id: Int = 0,
    val type: String = "",
    val status: String = "",
    @SerialName("created_at") val createdAt: String = "",
    val payload: String = ""
)
