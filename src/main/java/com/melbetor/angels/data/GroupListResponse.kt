/*
 * Serializable list of group summaries; a missing groups field decodes to an empty list.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable

@Serializable
data class GroupListResponse(
    val groups: List<GroupSummary> = emptyList(),
)
