/*
 * Serializable response pairing a name with per-key ForwardChannelConfig; absent fields decode to
 * empty defaults.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable

@Serializable
data class ForwardConfigResponse(
    val name: String = "",
    val channels: Map<String, ForwardChannelConfig> = emptyMap(),
)
