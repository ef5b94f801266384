/*
 * Serializable request with one text field that defaults to an empty string.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable

@Serializable
data class ApproveSecretaryRequest(
    val text: String = "",
)
