/*
 * Models one message in a group topic for kotlinx.serialization, mapping snake_case JSON keys onto
 * Kotlin property names.
 */
package com.melbetor.angels.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON that omits any key still decodes: authorType falls back to
 * "operator", and replyToId and rootMessageId stay null.
 */
@Serializable
data class GroupMessage(
    val id: Int = 0,
    @SerialName("group_id") val groupId: String = "",
    @SerialName("topic_id") val topicId: String = "",
    @SerialName("author_type") val authorType: String = "operator",
    @SerialName("author_name") val authorName: String = "",
    val text: String = "",
    val mentions: List<String> = emptyList(),
    @SerialName("reply_to_id") val replyToId: Int? = null,
    @SerialName("root_message_id") val rootMessageId: Int? = null,
    val depth: Int = 0,
    val status: String = "",
    val timestamp: Long = 0,
    @SerialName("created_at") val createdAt: Long = 0,
)
