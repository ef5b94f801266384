/*
 * Serializable holder for a name and its InteractionDay list; absent fields decode as empty.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable

@Serializable
data class InteractionsResponse(
    val name: String = "",
    val interactions: List<InteractionDay> = emptyList(),
)
