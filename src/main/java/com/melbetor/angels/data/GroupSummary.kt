/*
 * Holds a serializable summary of one group: identity, display text, color, timestamps, member
 * list and counts, and an optional latest message.
 */
package com.melbetor.angels.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that leaves fields out,
 * and memberCount is read as its own field rather than taken from the size of members.
 */
@Serializable
data class GroupSummary(
    val id: String = "",
    val name: String = "",
    val description: String = "",
    val color: String = "",
    @SerialName("created_at") val createdAt: Long = 0,
    @SerialName("updated_at") val updatedAt: Long = 0,
    val members: List<GroupMember> = emptyList(),
    @SerialName("member_count") val memberCount: Int = 0,
    @SerialName("pending_count") val pendingCount: Int = 0,
    @SerialName("last_message") val lastMessage: GroupMessage? = null
)
