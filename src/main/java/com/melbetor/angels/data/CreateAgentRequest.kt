/*
 * Serializes an agent creation request; name, template and lang are required, while import and
 * channel fields default to null or false.
 */
package com.melbetor.angels.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreateAgentRequest(
    val name: String,
    val template: String,
    val lang: String,
    @SerialName("import_from") val importFrom: String? = null,
    @SerialName("import_skills") val importSkills: Boolean = false,
    val channels: CreateChannels? = null,
)
