/*
 * Models one group update for kotlinx.serialization; every field has a default, so keys missing
 * from the payload decode as empty text, zero or null.
 */
package com.melbetor.angels.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupUpdate(
    val type: String = "",
    val message: GroupMessage? = null,
    @SerialName("message_id") val messageId: Int = 0,
    val text: String = "",
    @SerialName("agent_name") val agentName: String = "",
    @SerialName("task_id") val taskId: Int = 0
)
