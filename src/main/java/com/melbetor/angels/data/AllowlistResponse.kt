/*
 * Serializable allowlist record; defaults let absent fields decode as empty and disabled.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable

@Serializable
data class AllowlistResponse(
    val name: String = "",
    val numbers: String = "",
    val enabled: Boolean = false,
)
