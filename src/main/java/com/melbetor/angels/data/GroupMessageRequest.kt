/*
 * Serializable message body with text and optional topic and reply ids, written under snake_case
 * JSON keys.
 */
package com.melbetor.angels.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupMessageRequest(
    val text: String = "",
    @SerialName("topic_id") val topicId: String? = null,
    @SerialName("reply_to_id") val replyToId: Int? = null
)
