package com.melbetor.angels.data

import kotlinx.serialization.Serializable

/**
 * All fields default to empty, so any can be left out when built.
 */
@Serializable
data class GroupCreateRequest(
    val name: String = "",
    val description: String = "",
    val members: List<String> = emptyList()
)
