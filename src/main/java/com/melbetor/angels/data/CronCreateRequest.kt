/*
 * Serializable holder for a name, schedule and prompt; deliver defaults to null.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable

@Serializable
data class CronCreateRequest(
    val name: String,
    val schedule: String,
    val prompt: String,
    val deliver: String? = null,
)
