/*
 * Serializable payload carrying allowlist numbers packed into one string field.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable

@Serializable
data class AllowlistRequest(val numbers: String)
