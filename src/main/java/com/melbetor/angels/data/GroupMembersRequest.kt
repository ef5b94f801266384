/*
 * Serializable list of member strings; a missing members field decodes to an empty list.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable

@Serializable
data class GroupMembersRequest(
    val members: List<String> = emptyList(),
)
