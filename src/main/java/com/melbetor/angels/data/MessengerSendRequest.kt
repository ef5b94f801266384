/*
 * Serializable request body that carries the text of one message to send.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable

@Serializable
data class MessengerSendRequest(val text: String)
