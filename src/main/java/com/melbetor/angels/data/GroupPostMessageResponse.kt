/*
 * Serializable success flag plus optional message; missing keys decode as false and null.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable

@Serializable
data class GroupPostMessageResponse(
    val success: Boolean = false,
    val message: GroupMessage? = null
)
