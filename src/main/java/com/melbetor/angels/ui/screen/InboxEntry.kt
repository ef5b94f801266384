/*
 * Immutable record of one inbox item: origin names, cron, file, three timestamp forms, preview and
 * a deleted flag.
 */
package com.melbetor.angels.ui.screen

data class InboxEntry(
    val agentName: String,
    val serverName: String,
    val cronId: String,
    val cronName: String,
    val file: String,
    val timestamp: String,
    val iso: String,
    val ts: Double,
    val preview: String,
    val deleted: Boolean,
)
