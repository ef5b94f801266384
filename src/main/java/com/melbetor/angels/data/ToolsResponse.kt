/*
 * Serializable reply with a name and disabled toolsets; absent fields decode to empty values.
 */
package com.melbetor.angels.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ToolsResponse(
    val name: String = "",
    @SerialName("disabled_toolsets")
    val disabledToolsets: List<String> = emptyList(),
)
