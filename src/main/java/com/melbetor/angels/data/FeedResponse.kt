/*
 * Wraps a list of feed entries; a missing items key decodes as an empty list.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable

@Serializable
data class FeedResponse(
    val items: List<FeedItem> = emptyList(),
)
