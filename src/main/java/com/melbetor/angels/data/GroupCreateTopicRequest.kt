/*
 * Serializable request body holding the title of a new group topic; the title is empty by default.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable

@Serializable
data class GroupCreateTopicRequest(
    val title: String = ""
)
