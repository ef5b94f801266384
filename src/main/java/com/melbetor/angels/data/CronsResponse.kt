package com.melbetor.angels.data

import kotlinx.serialization.Serializable

@Serializable
data class CronsResponse(
    val name: String = "",
    val crons: List<CronJob> = emptyList(),
)
