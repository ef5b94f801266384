package com.melbetor.angels.data

import kotlinx.serialization.Serializable

@Serializable
data class MessengerAccount(
    val id: String = "",
    val provider: String = "",
    val label: String = "",
    val status: String = "",
    val phone: String = "",
    val username: String = "",
    val error: String = "",
    val running: Boolean = false,
)
