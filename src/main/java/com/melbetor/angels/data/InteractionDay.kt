/*
 * Holds one serializable date-and-count pair; absent fields decode to empty defaults.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable

@Serializable
data class InteractionDay(
    val date: String = "",
    val count: Int = 0,
)
