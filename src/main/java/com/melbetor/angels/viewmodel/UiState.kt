/*
 * Immutable snapshot of screen state: the agent list, server and status counts, loading and error
 * flags, connection issue, configuration, feedback message and polling pause; defaults describe an
 * empty, unconfigured idle screen.
 */
package com.melbetor.angels.viewmodel

import com.melbetor.angels.data.Agent
import com.melbetor.angels.data.ConnectionIssue

/**
 * As a data class, instances compare by field values, and copy() yields a new state with only the
 * named fields changed.
 */
data class UiState(
    val agents: List<Agent> = emptyList(),
    val serverCount: Int = 0,
    val total: Int = 0,
    val active: Int = 0,
    val stopped: Int = 0,
    val loading: Boolean = false,
    val error: String? = null,
    val connectionIssue: ConnectionIssue? = null,
    val isConfigured: Boolean = false,
    val feedbackMessage: String? = null,
    val isPollingPaused: Boolean = false,
)
