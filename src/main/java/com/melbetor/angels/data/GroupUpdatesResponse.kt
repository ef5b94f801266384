/*
 * Pairs a batch of group updates with an optional state; missing keys decode as an empty list and
 * null.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable

@Serializable
data class GroupUpdatesResponse(
    val updates: List<GroupUpdate> = emptyList(),
    val state: GroupUpdatesState? = null
)
