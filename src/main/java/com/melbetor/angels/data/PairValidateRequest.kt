/*
 * Holds a pairing code to send as a serializable request body.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable

@Serializable
data class PairValidateRequest(
    val code: String
)
