/*
 * Serializable group detail response whose fields all have defaults, so missing JSON keys decode
 * as false, null or empty lists instead of failing.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable

@Serializable
data class GroupDetailResponse(
    val success: Boolean = false,
    val group: GroupSummary? = null,
    val members: List<String> = emptyList(),
    val topics: List<GroupTopic> = emptyList(),
    val topic: GroupTopic? = null,
    val messages: List<GroupMessage> = emptyList(),
    val tasks: List<GroupTask> = emptyList()
)
