/*
 * Serializable request body carrying one enabled flag, which has no default and so must be
 * supplied.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable

@Serializable
data class GroupsRequest(
    val enabled: Boolean
)
