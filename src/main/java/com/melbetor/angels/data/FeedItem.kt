/*
 * Holds one serializable feed entry as plain strings; each field defaults to an empty string, so
 * absent JSON keys still decode.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable

@Serializable
data class FeedItem(
    val channel: String = "",
    val id: String = "",
    val title: String = "",
    val from: String = "",
    val body: String = "",
    val ts: String = "",
    val agent: String = "",
    val status: String = "",
)
