/*
 * Serializable one-field payload; prompt has no default, so decoding requires it.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable

@Serializable
data class SteerSecretaryRequest(val prompt: String)
