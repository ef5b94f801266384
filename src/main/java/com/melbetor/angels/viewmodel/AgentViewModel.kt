package com.melbetor.angels.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melbetor.angels.data.AgentRepository
import com.melbetor.angels.data.ChatMessage
import com.melbetor.angels.data.Settings
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AgentViewModel(application: Application) : AndroidViewModel(application) {

    private val settings = Settings(application)

    private val _uiState = MutableStateFlow(UiState(isConfigured = settings.isConfigured))
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    // User-facing feedback message
    private val _feedback = MutableStateFlow<String?>(null)
    val feedback: StateFlow<String?> = _feedback.asStateFlow()

    private val _connectionStatus = MutableStateFlow(false)
    val connectionStatus: StateFlow<Boolean> = _connectionStatus.asStateFlow()

    private val _screenData = MutableStateFlow<Map<String, Any>>(emptyMap())
    val screenData: StateFlow<Map<String, Any>> = _screenData.asStateFlow()

    // ── Chat state ────────────────────────────────────────────────────────
    private val _chatMessages = MutableStateFlow<List<ChatMessage>>(emptyList())
    val chatMessages: StateFlow<List<ChatMessage>> = _chatMessages.asStateFlow()

    private val _chatSessionId = MutableStateFlow<String?>(null)
    val chatSessionId: StateFlow<String?> = _chatSessionId.asStateFlow()

    private val _chatLoading = MutableStateFlow(false)
    val chatLoading: StateFlow<Boolean> = _chatLoading.asStateFlow()

    private val _chatLiveSteps = MutableStateFlow<List<String>>(emptyList())
    val chatLiveSteps: StateFlow<List<String>> = _chatLiveSteps.asStateFlow()

    private val _chatReceipt = MutableStateFlow<String?>(null)
    val chatReceipt: StateFlow<String?> = _chatReceipt.asStateFlow()

    // WhatsApp session messages state
    private val _whatsappSessionMessages = MutableStateFlow<List<ChatMessage>>(emptyList())
    val whatsappSessionMessages: StateFlow<List<ChatMessage>> = _whatsappSessionMessages.asStateFlow()

    private val _whatsappSessionSending = MutableStateFlow(false)
    val whatsappSessionSending: StateFlow<Boolean> = _whatsappSessionSending.asStateFlow()

    private var repository: AgentRepository? = null

    val publicRepo: AgentRepository?
        get() = repository

    // Multi-server support: additional repositories for non-primary servers
    private var additionalRepositories = mutableMapOf<String, AgentRepository>()

    // Agent name → server mapping
    private val _agentServerMap = MutableStateFlow<Map<String, String>>(emptyMap())
    val agentServerMap: StateFlow<Map<String, String>> = _agentServerMap.asStateFlow()

    private var autoRefreshJob: Job? = null
    private var connectionCheckJob: Job? = null
    private var chatMessageIdCounter = 0L

    init {
        if (settings.isConfigured) {
            initRepositories()
            startAutoRefresh()
            startConnectionCheck()
        }
    }

    private val _lastChatSessions = mutableMapOf<String, String>()

    var profilePhotoPath: String
        get() = settings.profilePhotoPath
        set(value) {
            settings.profilePhotoPath = value
        }

    fun getProfilePhotoPath(agentName: String): String {
        return settings.getProfilePhotoPath(agentName)
    }

    fun setProfilePhotoPath(agentName: String, path: String) {
        settings.setProfilePhotoPath(agentName, path)
    }

    fun deleteProfilePhoto(agentName: String) {
        settings.deleteProfilePhoto(agentName)
    }

    private fun initRepositories() {
        val servers = settings.servers
        if (servers.isEmpty()) return

        // Primary server = first configured server
        val primary = servers.first()
        repository = AgentRepository(
            primary.url.trimEnd('/') + "/",
            primary.apiKey
        )

        // Additional repositories for all other active servers
        additionalRepositories.clear()
        servers.drop(1).filter { it.active }.forEach { srv ->
            additionalRepositories[srv.id] = AgentRepository(
                srv.url.trimEnd('/') + "/",
                srv.apiKey
            )
        }
    }

    private fun startAutoRefresh() {
        autoRefreshJob?.cancel()
        autoRefreshJob = viewModelScope.launch {
            while (true) {
                if (!_uiState.value.isPollingPaused) {
                    fetchAgents()
                }
                delay(5000)
            }
        }
    }

    private fun startConnectionCheck() {
        connectionCheckJob?.cancel()
        connectionCheckJob = viewModelScope.launch {
            while (true) {
                checkConnection()
                delay(15000)
            }
        }
    }

    private suspend fun checkConnection() {
        val repo = repository
        if (repo == null) {
            _connectionStatus.value = false
            return
        }
        repo.getAgents()
            .onSuccess { _connectionStatus.value = true }
            .onFailure { _connectionStatus.value = false }
    }

}
