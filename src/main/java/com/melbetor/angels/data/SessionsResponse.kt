/*
 * Pairs a name with its SessionFile entries; an absent sessions key decodes as an empty list.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable

@Serializable
data class SessionsResponse(
    val name: String = "",
    val sessions: List<SessionFile> = emptyList()
)
