/*
 * Serializable result of a send request made through the messenger.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable

/**
 * Each field has a default, so a missing key decodes as false, null or empty.
 */
@Serializable
data class MessengerSendResponse(
    val success: Boolean = false,
    val message: MessengerMessage? = null,
    val queued: Boolean = false,
    val warning: String = "",
    val error: String = ""
)
