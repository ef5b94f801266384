/*
 * Serializable request mapping string keys to ForwardChannelConfig; a missing channels field
 * decodes as an empty map.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable

@Serializable
data class ForwardConfigRequest(
    val channels: Map<String, ForwardChannelConfig> = emptyMap(),
)
