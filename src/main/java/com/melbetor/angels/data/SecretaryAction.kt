/*
 * Describes one secretary action decoded from JSON. The snake_case keys such as chat_id map to
 * camelCase properties, and every field defaults to empty so missing keys still decode.
 */
package com.melbetor.angels.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SecretaryAction(
    val id: String = "",
    @SerialName("chat_id") val chatId: String = "",
    val text: String = "",
    val status: String = "",
    val title: String = "",
    @SerialName("chat_title") val chatTitle: String = "",
    @SerialName("source_text") val sourceText: String = "",
    val agent: String = "",
    @SerialName("created_at") val createdAt: String = "",
)
