package com.melbetor.angels.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** GET api/inbox: cron outputs of every agent, newest first. */
@Serializable
data class InboxResponse(
    val items: List<InboxItem> = emptyList(),
)

@Serializable
data class InboxItem(
    val agent: String = "",
    @SerialName("cron_id") val cronId: String = "",
    @SerialName("cron_name") val cronName: String = "",
    val file: String = "",
    val timestamp: String = "",
    val iso: String = "",
    val ts: Double = 0.0,
    val preview: String = "",
    val deleted: Boolean = false,
)
