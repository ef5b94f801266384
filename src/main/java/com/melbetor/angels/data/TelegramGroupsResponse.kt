/*
 * Serializable record whose defaults let JSON lacking name or open decode as empty name, false.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable

@Serializable
data class TelegramGroupsResponse(val name: String = "", val open: Boolean = false)
