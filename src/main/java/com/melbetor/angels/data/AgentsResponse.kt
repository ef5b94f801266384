/*
 * Serializable record holding agent counts by state alongside the list of agents.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable

@Serializable
data class AgentsResponse(
    val total: Int,
    val active: Int,
    val stopped: Int,
    val agents: List<Agent>,
)
