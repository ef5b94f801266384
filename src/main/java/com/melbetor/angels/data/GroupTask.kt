/*
 * Holds one group-message task record that kotlinx.serialization converts to and from JSON,
 * mapping snake_case keys onto camelCase properties.
 */
package com.melbetor.angels.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON missing a key still decodes; error is the only nullable
 * field.
 */
@Serializable
data class GroupTask(
    val id: Int = 0,
    @SerialName("group_id") val groupId: String = "",
    @SerialName("topic_id") val topicId: String = "",
    @SerialName("message_id") val messageId: Int = 0,
    @SerialName("agent_name") val agentName: String = "",
    @SerialName("root_message_id") val rootMessageId: Int = 0,
    val depth: Int = 0,
    val status: String = "",
    val error: String? = null,
    @SerialName("created_at") val createdAt: Long = 0,
)
