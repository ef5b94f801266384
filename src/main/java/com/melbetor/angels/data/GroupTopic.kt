package com.melbetor.angels.data

import kotlinx.serialization.Serializable

@Serializable
data class GroupTopic(
    val id: String = "",
    val title: String = "",
    val description: String = "",
)
