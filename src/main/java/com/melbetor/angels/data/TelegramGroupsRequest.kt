/*
 * Serializable payload holding one enabled flag, encoded and decoded through
 * kotlinx.serialization.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable

@Serializable
data class TelegramGroupsRequest(val enabled: Boolean)
