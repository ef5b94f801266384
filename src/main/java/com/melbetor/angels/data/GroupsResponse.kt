/*
 * Serializable group response with name, policy and open; missing fields fall back to defaults, so
 * policy reads "disabled" and open false.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable

@Serializable
data class GroupsResponse(
    val name: String = "",
    val policy: String = "disabled",
    val open: Boolean = false
)
