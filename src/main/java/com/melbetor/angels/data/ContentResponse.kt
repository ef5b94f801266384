/*
 * Serializable name and content pair, where absent fields decode to empty strings.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable

@Serializable
data class ContentResponse(
    val name: String = "",
    val content: String = "",
)
