/*
 * Serializable event holding a type string and optional message; absent fields decode to the
 * defaults of empty and null.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable

@Serializable
data class MessengerEvent(
    val type: String = "",
    val message: MessengerMessage? = null
)
