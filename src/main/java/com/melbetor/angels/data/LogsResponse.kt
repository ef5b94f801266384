/*
 * Serializable holder for a name and its logs text; absent fields decode as empty strings.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable

@Serializable
data class LogsResponse(
    val name: String = "",
    val logs: String = "",
)
