package com.melbetor.angels.data

import kotlinx.serialization.Serializable

/**
 * Hermes version information.
 */
@Serializable
data class HermesVersionResponse(
    /** Current Hermes version string */
    val version: String = "",

    /** Whether Hermes is currently running */
    val running: Boolean = false,

    /** Raw version output */
    val raw: String = ""
)
