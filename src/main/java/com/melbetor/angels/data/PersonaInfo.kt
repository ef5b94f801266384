package com.melbetor.angels.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PersonaInfo(
    val id: String = "",
    val name: String = "",
    val description: String = "",
    val path: String = "",
    @SerialName("soul_exists") val soulExists: Boolean = false,
)
