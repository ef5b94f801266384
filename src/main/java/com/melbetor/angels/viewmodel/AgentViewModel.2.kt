package com.melbetor.angels.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melbetor.angels.data.Agent
import com.melbetor.angels.data.AgentRepository
import com.melbetor.angels.data.ConnectionDiagnostics
import com.melbetor.angels.data.ConnectionIssue
import com.melbetor.angels.data.Settings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AgentViewModel(application: Application) : AndroidViewModel(application) {

    private val settings = Settings(application)

    /**
     * Default primary server repository.
     * Null when no servers are configured.
     */
    private var repository: AgentRepository? = null
    /** Additional servers added by the user */
    private var additionalRepositories: MutableMap<String, AgentRepository> = mutableMapOf()
    /** Map of agent name to server name */
    private val _agentServerMap = MutableStateFlow<Map<String, String>>(emptyMap())

    private val _uiState = MutableStateFlow(UiState())
    private val _connectionStatus = MutableStateFlow(false)

suspend fun fetchAgents() {
        // Returns early while a fetch is running so refreshes don't overlap; every exit path below
        // resets loading to false.
        if (_uiState.value.loading) return
        _uiState.value = _uiState.value.copy(loading = true)

        val repo = repository
        if (repo == null) {
            _uiState.value = _uiState.value.copy(
                loading = false,
                error = "No servers configured",
                errorIssue = null
            )
            return
        }

        val allServers = settings.getServers()
        val allAgents = mutableListOf<Agent>()
        var totalActive = 0
        val agentServerMap = mutableMapOf<String, String>()

        var anySuccess = false
        var totalStopped = 0
        var lastError: String? = null
        var lastIssue: ConnectionIssue? = null

        // First fetch from default/primary repository
        val primaryResult = repo.getAgents()
            primaryResult.onSuccess { response ->
                anySuccess = true
                // With a single server, its agents are tagged with an empty server name rather
                // than the server's own name.
                val serverId = if (allServers.size > 1) allServers.first().name else ""
                response.agents.forEach { agent ->
                    allAgents.add(agent)
                    agentServerMap[agent.name] = serverId
                }
                totalActive += response.active
                totalStopped += response.stopped
            }
            primaryResult.onFailure {
                val config = allServers.firstOrNull()
                val issue = ConnectionDiagnostics.from(it, config?.url.orEmpty())
                lastIssue = issue
                // The "Primary:" prefix appears only when several servers exist, to tell its error
                // apart.
                lastError = if (allServers.size > 1) "Primary: ${issue.title}" else issue.displayMessage
            }

        // Fetch from additional repositories
        val serverConfigs = allServers.drop(1).associateBy { it.id }
        for ((serverId, additionalRepo) in additionalRepositories) {
            val result = additionalRepo.getAgents()
            result.onSuccess { response ->
                anySuccess = true
                val serverName = serverConfigs[serverId]?.name ?: serverId
                response.agents.forEach { agent ->
                    allAgents.add(agent)
                    // Agents with the same name on several servers are all listed, but the map
                    // keeps only the last server fetched for that name.
                    agentServerMap[agent.name] = serverName
                }
                totalActive += response.active
                totalStopped += response.stopped
            }
            result.onFailure {
                // Only the first failure is kept, so a primary-server error always wins over
                // errors from additional servers.
                if (lastError == null) {
                    val config = serverConfigs[serverId]
                    val issue = ConnectionDiagnostics.from(it, config?.url.orEmpty())
                    lastIssue = issue
                    lastError = "Server ${config?.name ?: serverId}: ${issue.title}"
                }
            }
        }

        // The error state is shown only when every server failed; one success clears the error and
        // shows the partial list.
        if (!anySuccess && lastError != null) {
            _uiState.value = _uiState.value.copy(
                loading = false,
                error = lastError,
                errorIssue = lastIssue
            )
            _connectionStatus.value = false
            return
        }

        _agentServerMap.value = agentServerMap
        _uiState.value = _uiState.value.copy(
            agents = allAgents,
            totalServers = allServers.size,
            totalAgents = allAgents.size,
            activeAgents = totalActive,
            stoppedAgents = totalStopped,
            loading = false,
            error = if (anySuccess) null else lastError,
            errorIssue = if (anySuccess) null else lastIssue,
            isConnected = true
        )
        _connectionStatus.value = anySuccess
    }

    /**
     * Manually refresh agents from the server.
     */
    fun refreshAgents() {
        viewModelScope.launch {
            fetchAgents()
        }
    }

    /**
     * Toggle the polling pause state.
     */
    fun togglePolling() {
        val newPaused = !_uiState.value.isPollingPaused
        _uiState.value = _uiState.value.copy(
            isPollingPaused = newPaused
        )
        setFeedback(
            if (newPaused) "\u23F8 Auto-refresh paused"
            else "\u25B6 Auto-refresh resumed"
        )
    }
}
