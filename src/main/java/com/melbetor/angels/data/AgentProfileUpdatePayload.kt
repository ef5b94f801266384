package com.melbetor.angels.data

data class AgentProfileUpdatePayload(
    val displayName: String? = null,
    val description: String? = null,
)
