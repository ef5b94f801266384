package com.melbetor.angels.data

import kotlinx.serialization.Serializable

/**
 * Result of a Hermes check.
 */
@Serializable
data class HermesCheckResponse(
    /** Whether the check completed successfully */
    val success: Boolean = false,

    /** Output of the check */
    val output: String = "",

    /** Error message if the check failed */
    val error: String = ""
)
