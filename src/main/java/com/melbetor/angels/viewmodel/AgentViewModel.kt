/*
 * Backs the app's agent screens by holding every piece of UI state as a StateFlow and running each
 * network call in a coroutine on viewModelScope. initRepositories builds one AgentRepository for
 * the first configured server and one for each further active server. After that, two loops keep
 * the agent list and the connection flag fresh. Only fetchAgents reads the additional
 * repositories; every per-agent action, fetch and chat call uses the primary `repository`, and
 * most of them quietly stop when it is null. Actions report progress and outcome through
 * setFeedback and drive navigation by replacing `screenData`, whose "type" key selects the screen.
 * Chat sends stream from the agent, fall back to a one-shot call, strip app-action markers and
 * raise notifications.
 */
package com.melbetor.angels.viewmodel

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import android.provider.MediaStore
import android.util.Base64
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melbetor.angels.MainActivity
import com.melbetor.angels.data.Agent
import com.melbetor.angels.data.AgentRepository
import com.melbetor.angels.data.ChatMessage
import com.melbetor.angels.data.ChatSessionsResponse
import com.melbetor.angels.data.ConnectionDiagnostics
import com.melbetor.angels.data.ConnectionIssue
import com.melbetor.angels.data.ConverseRequest
import com.melbetor.angels.data.CreateAgentRequest
import com.melbetor.angels.data.CreateChannels
import com.melbetor.angels.data.CreatePersonaRequest
import com.melbetor.angels.data.CronCreateRequest
import com.melbetor.angels.data.EmailRequest
import com.melbetor.angels.data.ForwardConfigRequest
import com.melbetor.angels.data.ForwardResponse
import com.melbetor.angels.data.MediaRequest
import com.melbetor.angels.data.ModelRequest
import com.melbetor.angels.data.PendingFile
import com.melbetor.angels.data.QrCodeResponse
import com.melbetor.angels.data.QueueEnqueueRequest
import com.melbetor.angels.data.RecreateAllResponse
import com.melbetor.angels.data.RecreateContainerResponse
import com.melbetor.angels.data.ServerConfig
import com.melbetor.angels.data.Settings
import com.melbetor.angels.data.TelegramRequest
import com.melbetor.angels.data.WhatsAppCloudRequest
import com.melbetor.angels.data.WorkspaceItem
import com.melbetor.angels.data.scheduleText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Takes the Application so it can reach the content resolver, clipboard, package manager and
 * notification service without holding an Activity. Those app-action helpers therefore start
 * activities from an application context.
 */
class AgentViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Persistent store read for the server list, the configured flag and the profile photo paths.
     * The init block and every server-management method read the current server order from it.
     */
    private val settings = Settings(application)

    /**
     * Starts with `isConfigured` taken from settings, so a configured install shows the main
     * screen before the first poll finishes. fetchAgents, togglePolling, setFeedback and
     * clearConfig replace this state through `copy`, so fields they do not name keep their old
     * values.
     */
    private val _uiState = MutableStateFlow(UiState(isConfigured = settings.isConfigured))
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    // User-facing feedback message
    private val _feedback = MutableStateFlow<String?>(null)
    /**
     * setFeedback and clearFeedback always write this flow together with
     * `uiState.feedbackMessage`, so the two never disagree.
     */
    val feedback: StateFlow<String?> = _feedback.asStateFlow()

    /**
     * Set to true or false by both checkConnection and fetchAgents. Whichever of the two loops ran
     * last decides the value.
     */
    private val _connectionStatus = MutableStateFlow(false)
    val connectionStatus: StateFlow<Boolean> = _connectionStatus.asStateFlow()

    /**
     * Drives navigation. "type" picks the screen, "name" is the agent, "data" holds the loaded
     * payload, and some screens add keys such as "subtype", "file", "checkResult" or
     * "buildStatus". An empty map means no detail screen is open, and most save actions close the
     * screen this way.
     */
    private val _screenData = MutableStateFlow<Map<String, Any?>>(emptyMap())
    val screenData: StateFlow<Map<String, Any?>> = _screenData.asStateFlow()

    // ── Chat state ────────────────────────────────────────────────────────
    private val _chatMessages = MutableStateFlow<List<ChatMessage>>(emptyList())
    /**
     * Messages of the single open chat. Their ids come from chatMessageIdCounter, and the code
     * removes the "thinking" placeholder by filtering on its id, so ids must not repeat within the
     * list.
     */
    val chatMessages: StateFlow<List<ChatMessage>> = _chatMessages.asStateFlow()

    /**
     * Session passed with each turn. A reply's session id replaces it, loadChatSession sets it,
     * and newChat resets it to null.
     */
    private val _chatSessionId = MutableStateFlow<String?>(null)
    val chatSessionId: StateFlow<String?> = _chatSessionId.asStateFlow()

    /**
     * True while a turn is in flight. sendChatMessage ignores new input while it is set.
     */
    private val _chatLoading = MutableStateFlow(false)
    val chatLoading: StateFlow<Boolean> = _chatLoading.asStateFlow()

    /**
     * Trace lines from "status" stream events, appended in arrival order and cleared at the start
     * and end of each turn.
     */
    private val _chatLiveSteps = MutableStateFlow<List<String>>(emptyList())
    val chatLiveSteps: StateFlow<List<String>> = _chatLiveSteps.asStateFlow()

    /**
     * Delivery status shown under the placeholder. It comes from "receipt" events, or is forced to
     * "seen" on the fallback path, and is cleared once a reply or error arrives.
     */
    private val _chatReceipt = MutableStateFlow<String?>(null)
    val chatReceipt: StateFlow<String?> = _chatReceipt.asStateFlow()

    // WhatsApp session messages state
    private val _whatsappSessionMessages = MutableStateFlow<List<ChatMessage>>(emptyList())
    /**
     * Messages of an opened WhatsApp session file. Ids are list positions, which stay unique
     * because this list is only replaced or appended to.
     */
    val whatsappSessionMessages: StateFlow<List<ChatMessage>> = _whatsappSessionMessages.asStateFlow()

    /**
     * Set while sendWhatsAppSessionMessage waits for the server. It blocks a second send.
     */
    private val _whatsappSessionSending = MutableStateFlow(false)
    val whatsappSessionSending: StateFlow<Boolean> = _whatsappSessionSending.asStateFlow()

    /**
     * Primary server client. It stays null until initRepositories finds at least one server, and
     * clearConfig sets it back to null. Nearly every method reads it once at the start and returns
     * early when it is missing.
     */
    private var repository: AgentRepository? = null

    /**
     * Read-only view of the primary repository for callers outside this class. It is null in the
     * same cases as `repository`.
     */
    val publicRepo: AgentRepository?
        get() = repository

    // Multi-server support: additional repositories for non-primary servers
    private var additionalRepositories = mutableMapOf<String, AgentRepository>()

    // Agent name → server mapping
    private val _agentServerMap = MutableStateFlow<Map<String, String>>(emptyMap())
    /**
     * Agent name mapped to the display name of the server it was listed from. With a single server
     * every value is an empty string. If two servers report the same agent name, the one read
     * later wins.
     */
    val agentServerMap: StateFlow<Map<String, String>> = _agentServerMap.asStateFlow()

    /**
     * Handles of the two polling loops. The start methods cancel the previous handle so calling
     * them twice never runs two loops, and clearConfig cancels both.
     */
    private var autoRefreshJob: Job? = null
    private var connectionCheckJob: Job? = null
    /**
     * Next chat message id. newChat and loadChatSession reset it, so ids restart from 0 for each
     * loaded or new conversation.
     */
    private var chatMessageIdCounter = 0L

    /** Last chat session ID per agent name */
    private val _lastChatSessions = mutableMapOf<String, String>()

    /**
     * Polling only begins for an already configured install. Otherwise saveConfig starts it after
     * the first server is added.
     */
    init {
        if (settings.isConfigured) {
            // Must run before the loops start: both loops read `repository`, and without it
            // fetchAgents reports "No servers configured".
            initRepositories()
            startAutoRefresh()
            startConnectionCheck()
        }
    }

    var profilePhotoPath: String
        get() = settings.profilePhotoPath
        set(value) {
            settings.profilePhotoPath = value
        }

    fun getProfilePhotoPath(agentName: String): String? {
        return settings.getProfilePhotoPath(agentName)
    }

    fun setProfilePhotoPath(agentName: String, path: String?) {
        settings.setProfilePhotoPath(agentName, path)
    }

    fun deleteProfilePhoto(agentName: String) {
        settings.deleteProfilePhoto(agentName)
    }

    /**
     * Rebuilds all clients from the current settings order. The first server becomes primary
     * whatever its active flag is. Every other server gets a client only when it is active. An
     * empty list returns before anything is touched, so the existing clients stay as they were.
     */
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
        // The map is cleared first, so a server that was removed or deactivated since the last
        // call loses its client here.
        servers.drop(1).filter { it.active }.forEach { srv ->
            additionalRepositories[srv.id] = AgentRepository(
                srv.url.trimEnd('/') + "/",
                srv.apiKey
            )
        }
    }

    /**
     * Polls the agent list every 5 seconds for as long as the ViewModel lives. While polling is
     * paused the loop keeps ticking but skips the fetch, so resuming takes effect within one
     * interval.
     */
    private fun startAutoRefresh() {
        autoRefreshJob?.cancel()
        autoRefreshJob = viewModelScope.launch {
            while (true) {
                if (!_uiState.value.isPollingPaused) {
                    // fetchAgents returns at once when a fetch is already loading, so a slow
                    // server makes ticks skip rather than pile up.
                    fetchAgents()
                }
                delay(5000)
            }
        }
    }

    /**
     * Probes only the primary server every 15 seconds. It is independent of the pause flag, so the
     * connection indicator keeps updating while auto-refresh is paused.
     */
    private fun startConnectionCheck() {
        connectionCheckJob?.cancel()
        connectionCheckJob = viewModelScope.launch {
            while (true) {
                checkConnection()
                delay(15000)
            }
        }
    }

    /**
     * Reports connected only when the primary server's agent list call succeeds. A missing
     * repository counts as disconnected. Additional servers are not consulted here, unlike
     * fetchAgents.
     */
    private suspend fun checkConnection() {
        val repo = repository
        if (repo == null) {
            _connectionStatus.value = false
            return
        }
        // The whole agent list is fetched only to test reachability, and the response body is
        // discarded.
        repo.getAgents()
            .onSuccess { _connectionStatus.value = true }
            .onFailure { _connectionStatus.value = false }
    }

    /**
     * Merges the agent lists of the primary server and every additional server into one UiState
     * update. The `loading` flag works as a re-entrancy guard: a call made while another is
     * running returns without doing anything. Servers are queried one after another, not in
     * parallel, so one slow server delays the whole refresh.
     */
    suspend fun fetchAgents() {
        if (_uiState.value.loading) return
        // Every exit path below resets `loading` to false; an exit that left it set would block
        // every later refresh.
        _uiState.value = _uiState.value.copy(loading = true)

        val repo = repository
        if (repo == null) {
            _uiState.value = _uiState.value.copy(
                loading = false,
                error = "No servers configured",
                connectionIssue = null
            )
            return
        }

        val allServers = settings.servers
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
                // Server labels are only meaningful with several servers, so a single-server setup
                // maps every agent to "".
                val serverName = if (allServers.size > 1) allServers.first().name else ""
                response.agents.forEach { agent ->
                    allAgents.add(agent)
                    agentServerMap[agent.name] = serverName
                }
                totalActive += response.active
                totalStopped += response.stopped
            }
            primaryResult.onFailure {
                val config = allServers.firstOrNull()
                val issue = ConnectionDiagnostics.from(it, config?.url.orEmpty())
                lastIssue = issue
                // With several servers the short issue title is prefixed with "Primary:". With one
                // server the full display message is shown instead.
                lastError = if (allServers.size > 1) "Primary: ${issue.title}" else issue.displayMessage
            }

        // Fetch from additional repositories
        val serverConfigs = allServers.drop(1).associateBy { it.id }
        // Additional servers are labelled by their configured name, or by their id if the config
        // has disappeared.
        for ((serverId, additionalRepo) in additionalRepositories) {
            val result = additionalRepo.getAgents()
            result.onSuccess { response ->
                anySuccess = true
                val serverName = serverConfigs[serverId]?.name ?: serverId
                response.agents.forEach { agent ->
                    allAgents.add(agent)
                    agentServerMap[agent.name] = serverName
                }
                totalActive += response.active
                totalStopped += response.stopped
            }
            result.onFailure {
                // Only the first failure is kept. A primary failure always wins over the
                // additional servers, and among those the first failing one in map order wins.
                if (lastError == null) {
                    val config = serverConfigs[serverId]
                    val issue = ConnectionDiagnostics.from(it, config?.url.orEmpty())
                    lastIssue = issue
                    lastError = "Server ${config?.name ?: serverId}: ${issue.title}"
                }
            }
        }

        // When every server failed, the previous agents and counts are left in place, and only the
        // error, the issue and the disconnected flag change.
        if (!anySuccess && lastError != null) {
            _uiState.value = _uiState.value.copy(
                loading = false,
                error = lastError,
                connectionIssue = lastIssue
            )
            _connectionStatus.value = false
            return
        }

        // Counts are summed across servers. For example, a primary with 3 agents (2 active, 1
        // stopped) plus a second server with 1 active agent gives total 4, active 3, stopped 1. At
        // least one success clears any error, even if other servers failed.
        _agentServerMap.value = agentServerMap
        _uiState.value = _uiState.value.copy(
            agents = allAgents,
            serverCount = allServers.size,
            total = allAgents.size,
            active = totalActive,
            stopped = totalStopped,
            loading = false,
            error = if (anySuccess) null else lastError,
            connectionIssue = if (anySuccess) null else lastIssue
        )
        _connectionStatus.value = anySuccess
    }

    /**
     * Manually refresh agents from the server.
     */
    fun refreshAgents() {
        // fetchAgents is a suspend function, so UI callers go through this coroutine. A refresh
        // requested while a poll is loading is dropped.
        viewModelScope.launch {
            fetchAgents()
        }
    }

    /**
     * Toggle the polling pause state.
     */
    fun togglePolling() {
        // Only affects the 5-second loop. Manual refreshes and the refreshes after actions still
        // run while paused.
        val newPaused = !_uiState.value.isPollingPaused
        _uiState.value = _uiState.value.copy(
            isPollingPaused = newPaused
        )
        setFeedback(
            if (newPaused) "\u23F8 Auto-refresh paused"
            else "\u25B6 Auto-refresh resumed"
        )
    }

    // Dispatches a named agent action to the repository or to a screen-data update,
    // then refreshes the affected state.
    fun doAction(name: String, actionKey: String) {
        // Routes one menu action for an agent. Control actions call the server, report the result
        // and re-read the agent list. Screen actions only set screenData. Fetch actions load data
        // and open their screen on success. With no repository the coroutine ends before any
        // feedback appears.
        viewModelScope.launch {
            val repo = repository ?: return@launch
            // This progress message stays visible for screen-only actions, because those branches
            // set no other feedback.
            setFeedback("⏳ $actionKey $name...")

            when (actionKey) {
                // ===== SIMPLE AGENT CONTROLS =====
                "start", "stop", "restart" -> {
                    // The `success` flag of a response that did arrive and a transport failure are
                    // reported separately: the first shows the server's error text, the second the
                    // exception message.
                    repo.agentAction(name, actionKey)
                        .onSuccess { result ->
                            if (result.success) setFeedback("✅ $name $actionKey")
                            else setFeedback("❌ ${result.error}")
                        }
                        .onFailure { setFeedback("❌ ${it.message}") }
                    // The list is re-read after a short pause whatever the outcome. If a poll is
                    // loading at that moment, fetchAgents returns without refreshing.
                    delay(1000)
                    fetchAgents()
                }

                "delete-agent" -> {
                            // Same flow as the control actions, with a shorter pause. removeAgent
                            // offers the same deletion but refreshes only when a response arrives.
                            repo.deleteAgent(name)
                                .onSuccess { result ->
                                    if (result.success) setFeedback("✅ Agent $name deleted")
                                    else setFeedback("❌ ${result.error}")
                                }
                                .onFailure { setFeedback("❌ ${it.message}") }
                            delay(500)
                            fetchAgents()
                        }

                // ===== SCREENS (set screenData for UI navigation) =====
                "shell" -> _screenData.value = mapOf("type" to "shell", "name" to name)
                "wallpaper" -> _screenData.value = mapOf("type" to "wallpaper", "name" to name)
                "edit-profile" -> _screenData.value = mapOf("type" to "edit-profile", "name" to name)

                // ===== FETCH + SHOW =====
                "feed" -> fetchFeed(name)
                "env" -> fetchEnv(name)
                "soul" -> fetchSoul(name)
                "model" -> fetchModel(name)
                "permissions" -> fetchPermissions(name)
                "email" -> fetchEmail(name)
                "media" -> fetchMedia(name)
                "queue" -> fetchQueue(name)
                "social" -> fetchForwardConfig(name)
                "update-hermes" -> fetchHermesVersion(name)
                "crons" -> fetchCrons(name)
                "persona" -> fetchPersonas(name)
                "sessions" -> fetchSessions(name)
                "chat-sessions" -> fetchChatSessions(name)
                "logs" -> fetchLogs(name)
                "tools" -> fetchTools(name)

                // ===== QR CODE =====
                "qr" -> {
                    // The first call only triggers the QR generation. On success, getQrCode starts
                    // its own polling coroutine, so this action finishes before the code is shown.
                    repo.qrCode(name).onSuccess { result ->
                        if (result.success) {
                            setFeedback("✅ Restarting to generate QR...")
                            delay(2000)
                            getQrCode(name)
                        } else setFeedback("❌ ${result.error}")
                    }.onFailure { setFeedback("❌ ${it.message}") }
                }

                // ===== REMOTE CONTROL =====
                "whatsapp-start" -> {
                    // After starting or stopping WhatsApp, the status screen and the agent list
                    // are both reloaded, so the screen and the list badge match.
                    repo.whatsappStart(name)
                        .onSuccess { result ->
                            if (result.success) setFeedback("✅ WhatsApp started")
                            else setFeedback("❌ ${result.error}")
                        }.onFailure { setFeedback("❌ ${it.message}") }
                    delay(500)
                    fetchWhatsAppStatus(name)
                    fetchAgents()
                }
                "whatsapp-stop" -> {
                    repo.whatsappStop(name)
                        .onSuccess { result ->
                            if (result.success) setFeedback("✅ WhatsApp stopped")
                            else setFeedback("❌ ${result.error}")
                        }.onFailure { setFeedback("❌ ${it.message}") }
                    delay(500)
                    fetchWhatsAppStatus(name)
                    fetchAgents()
                }
                "whatsapp-toggle" -> {
                    // Only loads the current WhatsApp status into the "whatsapp-toggle" screen.
                    // Starting or stopping goes through the separate keys above.
                    fetchWhatsAppStatus(name)
                }
                "telegram-start" -> {
                    repo.telegramStart(name)
                        .onSuccess { result ->
                            if (result.success) setFeedback("✅ Telegram started")
                            else setFeedback("❌ ${result.error}")
                        }.onFailure { setFeedback("❌ ${it.message}") }
                    delay(500)
                    fetchTelegram(name)
                    fetchAgents()
                }
                "telegram" -> {
                    fetchTelegram(name)
                }
                "telegram-stop" -> {
                    repo.telegramStop(name)
                        .onSuccess { result ->
                            if (result.success) setFeedback("✅ Telegram stopped")
                            else setFeedback("❌ ${result.error}")
                        }.onFailure { setFeedback("❌ ${it.message}") }
                    delay(500)
                    fetchTelegram(name)
                    fetchAgents()
                }
                "telegram-restart" -> {
                    repo.telegramRestart(name)
                        .onSuccess { result ->
                            if (result.success) setFeedback("✅ Telegram restarted")
                            else setFeedback("❌ ${result.error}")
                        }.onFailure { setFeedback("❌ ${it.message}") }
                    // Restart waits a little longer than start and stop (750 ms against 500 ms)
                    // before re-reading the Telegram status.
                    delay(750)
                    fetchTelegram(name)
                    fetchAgents()
                }
                "allowlist" -> {
                    fetchAllowlist(name)
                }
                "telegram-allowlist" -> {
                    fetchTelegramAllowlist(name)
                }
                "telegram-groups" -> {
                    fetchTelegramGroups(name)
                }
                "groups" -> {
                    fetchGroups(name)
                }

                // ===== WHATSAPP CLOUD API =====
                "whatsapp-cloud" -> {
                    fetchWhatsAppCloud(name)
                }

                // ===== NOT YET WIRED =====
                else -> setFeedback("🔜 $actionKey coming soon")
            }
        }
    }

    /**
     * Asks for the last 100 log lines for the logs screen. The /logs chat command asks for its own
     * count.
     */
    private suspend fun fetchLogs(name: String) {
        val repo = repository ?: return
        val result = repo.getLogs(name, 100)
        result.onSuccess { output ->
            _screenData.value = mapOf("type" to "logs", "name" to name, "data" to output)
        }
        result.onFailure { setFeedback("❌ ${it.message}") }
    }

    private suspend fun fetchFeed(name: String) {
        val repo = repository ?: return
        val result = repo.getFeed(name)
        result.onSuccess { output ->
            _screenData.value = mapOf("type" to "feed", "name" to name, "data" to output)
        }
        result.onFailure { setFeedback("❌ ${it.message}") }
    }

    private suspend fun fetchSessions(name: String) {
        val repo = repository ?: return
        val result = repo.getSessions(name)
        result.onSuccess { output ->
            _screenData.value = mapOf("type" to "sessions", "name" to name, "data" to output)
        }
        result.onFailure { setFeedback("❌ ${it.message}") }
    }

    /**
     * Loads a session file both as a "session-content" screen and into whatsappSessionMessages,
     * with list positions as message ids. The progress message is set before the repository check,
     * so with no repository it stays on screen.
     */
    fun fetchSessionContent(name: String, file: String) {
        viewModelScope.launch {
            setFeedback("⏳ Loading $file...")
            val repo = repository ?: return@launch
            repo.getSessionContent(name, file)
                .onSuccess { data ->
                    _whatsappSessionMessages.value = data.messages.mapIndexed { index, message ->
                        ChatMessage(index.toLong(), message.role, message.content)
                    }
                    _screenData.value = mapOf("type" to "session-content", "name" to name, "data" to data)
                    setFeedback(null)
                }
                .onFailure { setFeedback("❌ ${it.message}") }
        }
    }

    /**
     * The old list is emptied first, so messages of a previously opened file never flash while the
     * new one loads. The file name is kept in screenData so the chat screen can pass it back to
     * sendWhatsAppSessionMessage.
     */
    fun openWhatsAppSessionChat(name: String, file: String) {
        viewModelScope.launch {
            _whatsappSessionMessages.value = emptyList()
            setFeedback("⏳ Opening WhatsApp chat...")
            val repo = repository ?: return@launch
            repo.getSessionContent(name, file)
                .onSuccess { data ->
                    _whatsappSessionMessages.value = data.messages.mapIndexed { index, message ->
                        ChatMessage(index.toLong(), message.role, message.content)
                    }
                    // The extra "file" key is what separates this screen from the plain
                    // session-content view.
                    _screenData.value = mapOf("type" to "whatsapp-session-chat", "name" to name, "data" to data, "file" to file)
                    setFeedback(null)
                }
                .onFailure { setFeedback("❌ ${it.message}") }
        }
    }

    /**
     * Appends the user's text at once, then sends it. A failed send becomes an assistant-style
     * warning in the same list, not a feedback message, so the error stays beside the message it
     * refers to.
     */
    fun sendWhatsAppSessionMessage(name: String, file: String, message: String) {
        // Blank text and a send already in flight are both rejected before any coroutine starts.
        // Because viewModelScope runs on the immediate main dispatcher, the flag below is set
        // before a second tap can arrive.
        if (message.isBlank() || _whatsappSessionSending.value) return
        viewModelScope.launch {
            // Using the current size as the id keeps ids equal to list positions, for example 5
            // existing messages give the new one id 5.
            _whatsappSessionMessages.value = _whatsappSessionMessages.value + ChatMessage(
                _whatsappSessionMessages.value.size.toLong(),
                "user",
                message,
            )
            _whatsappSessionSending.value = true
            // Without a repository, clear the sending flag before giving up.
            val repo = repository ?: run {
                _whatsappSessionSending.value = false
                return@launch
            }
            repo.sendWhatsAppSessionMessage(name, file, message)
                .onSuccess { result ->
                    if (!result.success) {
                        // The server answered with success false. An empty or blank error falls
                        // back to a fixed text.
                        _whatsappSessionMessages.value = _whatsappSessionMessages.value + ChatMessage(
                            _whatsappSessionMessages.value.size.toLong(),
                            "assistant",
                            "⚠️ ${result.error.orEmpty().ifBlank { "Could not send WhatsApp message" }}",
                        )
                    } else {
                        setFeedback("✅ WhatsApp message sent")
                    }
                }
                .onFailure {
                    _whatsappSessionMessages.value = _whatsappSessionMessages.value + ChatMessage(
                        _whatsappSessionMessages.value.size.toLong(),
                        "assistant",
                        "❌ ${it.message ?: "Connection error"}",
                    )
                }
            // Reached after both the success and the failure branch, so the send button always
            // comes back.
            _whatsappSessionSending.value = false
        }
    }

    // Suspending fetch functions that load agent data from the repository and publish the results to the screen state.

    private suspend fun fetchCrons(name: String) {
        // Safe calls make the whole chain a no-op when no repository is set: no screen change and
        // no feedback.
        repository?.getCrons(name)?.onSuccess { response ->
            _screenData.value = mapOf("type" to "crons", "name" to name, "data" to response)
        }?.onFailure { setFeedback("❌ ${it.message}") }
    }

    private suspend fun fetchQueue(name: String) {
        repository?.getQueue(name)?.onSuccess { response ->
            _screenData.value = mapOf("type" to "queue", "name" to name, "data" to response)
        }?.onFailure { setFeedback("❌ ${it.message}") }
    }

    /**
     * env and soul share the generic "content" screen. The "subtype" tells saveContent which
     * endpoint to write back to.
     */
    private suspend fun fetchEnv(name: String) {
        repository?.getEnv(name)?.onSuccess { response ->
            _screenData.value = mapOf(
                "type" to "content", "name" to name, "data" to response, "subtype" to "env"
            )
        }?.onFailure { setFeedback("❌ ${it.message}") }
    }

    private suspend fun fetchSoul(name: String) {
        repository?.getSoul(name)?.onSuccess { response ->
            _screenData.value = mapOf(
                "type" to "content", "name" to name, "data" to response, "subtype" to "soul"
            )
        }?.onFailure { setFeedback("❌ ${it.message}") }
    }

    private suspend fun fetchAllowlist(name: String) {
        repository?.getAllowlist(name)?.onSuccess { response ->
            _screenData.value = mapOf(
                "type" to "allowlist", "name" to name, "data" to response
            )
        }?.onFailure { setFeedback("❌ ${it.message}") }
    }

    private suspend fun fetchWhatsAppCloud(name: String) {
        repository?.getWhatsAppCloud(name)?.onSuccess { response ->
            _screenData.value = mapOf(
                "type" to "whatsapp-cloud", "name" to name, "data" to response
            )
        }?.onFailure { setFeedback("❌ ${it.message}") }
    }

    private suspend fun fetchGroups(name: String) {
        repository?.getGroups(name)?.onSuccess { response ->
            _screenData.value = mapOf("type" to "groups", "name" to name, "data" to response)
        }?.onFailure { setFeedback("❌ ${it.message}") }
    }

    // Suspending fetch helpers that load one kind of agent data from the repository
    // and push the result, or the error message, to the screen state.

    private suspend fun fetchPermissions(name: String) {
        val repo = repository ?: return
        repo.getPermissions(name).onSuccess {
            _screenData.value = mapOf("type" to "permissions", "name" to name, "data" to it)
        }.onFailure { setFeedback("❌ ${it.message}") }
    }

    private suspend fun fetchModel(name: String) {
        val repo = repository ?: return
        repo.getModel(name).onSuccess {
            _screenData.value = mapOf("type" to "model", "name" to name, "data" to it)
        }.onFailure { setFeedback("❌ ${it.message}") }
    }

    private suspend fun fetchMedia(name: String) {
        val repo = repository ?: return
        repo.getMedia(name).onSuccess {
            _screenData.value = mapOf("type" to "media", "name" to name, "data" to it)
        }.onFailure { setFeedback("❌ ${it.message}") }
    }

    private suspend fun fetchTools(name: String) {
        val repo = repository ?: return
        repo.getTools(name).onSuccess {
            _screenData.value = mapOf("type" to "tools", "name" to name, "data" to it)
        }.onFailure { setFeedback("❌ ${it.message}") }
    }

    private suspend fun fetchPersonas(name: String) {
        val repo = repository ?: return
        // The persona list is global, so the agent name is not sent. It is kept in screenData
        // because applyPersona and createPersona need it.
        repo.getPersonas().onSuccess {
            _screenData.value = mapOf("type" to "personas", "name" to name, "data" to it)
        }.onFailure { setFeedback("❌ ${it.message}") }
    }

    private suspend fun fetchEmail(name: String) {
        val repo = repository ?: return
        repo.getEmail(name).onSuccess {
            _screenData.value = mapOf("type" to "email", "name" to name, "data" to it)
        }.onFailure { setFeedback("❌ ${it.message}") }
    }

    /**
     * The forwarding configuration opens under screen type "social", the same key doAction uses
     * for it.
     */
    private suspend fun fetchForwardConfig(name: String) {
        val repo = repository ?: return
        repo.getForwardConfig(name).onSuccess {
            _screenData.value = mapOf("type" to "social", "name" to name, "data" to it)
        }.onFailure { setFeedback("❌ ${it.message}") }
    }

    private suspend fun fetchTelegram(name: String) {
        val repo = repository ?: return
        repo.getTelegram(name).onSuccess {
            _screenData.value = mapOf("type" to "telegram", "name" to name, "data" to it)
        }.onFailure { setFeedback("❌ ${it.message}") }
    }

    // ─── Direct fetch ───

    private
    suspend fun fetchTelegramAllowlist(name: String) {
        val repo = repository ?: return
        repo.getTelegramAllowlist(name)
            .onSuccess { data ->
                _screenData.value = mapOf("type" to "telegram-allowlist", "name" to name, "data" to data)
            }
            .onFailure { setFeedback("❌ ${it.message}") }
    }

    private
    suspend fun fetchTelegramGroups(name: String) {
        val repo = repository ?: return
        repo.getTelegramGroups(name)
            .onSuccess { data ->
                _screenData.value = mapOf("type" to "telegram-groups", "name" to name, "data" to data)
            }
            .onFailure { setFeedback("❌ ${it.message}") }
    }

    private
    /**
     * Shared by the whatsapp-start, whatsapp-stop and whatsapp-toggle actions, so each of them
     * ends on the same status screen.
     */
    suspend fun fetchWhatsAppStatus(name: String) {
        val repo = repository ?: return
        repo.getWhatsAppStatus(name)
            .onSuccess { data ->
                _screenData.value = mapOf("type" to "whatsapp-toggle", "name" to name, "data" to data)
            }
            .onFailure { setFeedback("❌ ${it.message}") }
    }

    // ─── Control ───

    // Each action reports its outcome and then reloads the cron list, also when no repository is set.
    fun createCron(name: String, req: CronCreateRequest) {
        // The cron list is re-read after the call whatever its outcome, so the screen always shows
        // the server's current state. With no repository, fetchCrons is also a no-op.
        viewModelScope.launch {
            setFeedback("⏳ Creating cron job...")
            repository?.createCron(name, req)
                ?.onSuccess { r -> setFeedback(if (r.success) "✅ Cron created" else "❌ ${r.error}") }
                ?.onFailure { e -> setFeedback("❌ ${e.message}") }
            fetchCrons(name)
        }
    }

    fun deleteCron(name: String, id: String) {
        viewModelScope.launch {
            setFeedback("⏳ Deleting cron job...")
            repository?.deleteCron(name, id)
                ?.onSuccess { r -> setFeedback(if (r.success) "✅ Cron deleted" else "❌ ${r.error}") }
                ?.onFailure { e -> setFeedback("❌ ${e.message}") }
            fetchCrons(name)
        }
    }

    fun controlCron(name: String, id: String, action: String) {
        viewModelScope.launch {
            // The verb is built by adding suffixes to the action, for example action "start" gives
            // "⏳ starting cron..." and then "✅ Cron started".
            setFeedback("⏳ ${action}ing cron...")
            repository?.controlCron(name, id, action)
                ?.onSuccess { r -> setFeedback(if (r.success) "✅ Cron ${action}ed" else "❌ ${r.error}") }
                ?.onFailure { e -> setFeedback("❌ ${e.message}") }
            fetchCrons(name)
        }
    }

    fun enqueueTask(name: String, req: QueueEnqueueRequest) {
        viewModelScope.launch {
            setFeedback("⏳ Enqueuing task...")
            repository?.enqueueTask(name, req)
                ?.onSuccess { r ->
                    setFeedback(if (r.success) "✅ Task enqueued" else "❌ ${r.error}")
                }
                ?.onFailure { e ->
                    setFeedback("❌ ${e.message}")
                }
            // Re-reads the queue so the new task, or the unchanged list after a failure, replaces
            // the screen.
            fetchQueue(name)
        }
    }

    fun cancelTask(name: String, id: Int) {
        viewModelScope.launch {
            setFeedback("⏳ Cancelling task...")
            repository?.cancelTask(name, id)
                ?.onSuccess { r ->
                    setFeedback(if (r.success) "✅ Task cancelled" else "❌ ${r.error}")
                }
                ?.onFailure { e ->
                    setFeedback("❌ ${e.message}")
                }
            fetchQueue(name)
        }
    }

    fun removeAgent(name: String) {
        viewModelScope.launch {
            setFeedback("⏳ Removing angel $name...")
            // onFailure comes before onSuccess in the chain, but only one of them runs. The list
            // refresh sits in onSuccess, so it happens when the server answered, even with success
            // false, and not after a transport error.
            repository?.deleteAgent(name)
                ?.onFailure { e ->
                    setFeedback("❌ ${e.message}")
                }
                ?.onSuccess { r ->
                    if (r.success) {
                        setFeedback("✅ Angel $name removed")
                    } else {
                        setFeedback("❌ ${r.error}")
                    }
                    delay(500)
                    fetchAgents()
                }
        }
    }

    fun createAgent(name: String, importFrom: String? = null, importSkills: Boolean = false, whatsapp: Boolean = false, telegram: Boolean = false, telegramToken: String = "") {
        viewModelScope.launch {
            setFeedback("⏳ Creating angel $name...")
            // The token is trimmed and sent only when Telegram is selected. Otherwise an empty
            // string is sent even if the caller passed one.
            val channels = CreateChannels(whatsapp = whatsapp, telegram = telegram, telegramToken = if (telegram) telegramToken.trim() else "")
            // New agents always use the "base" template value and "en" as the language argument.
            // Only a successful creation triggers the list refresh.
            repository?.createAgent(CreateAgentRequest(name, "base", "en", importFrom, importSkills, channels))
                ?.onFailure { e ->
                    setFeedback("❌ ${e.message}")
                }
                ?.onSuccess { r ->
                    if (r.success) {
                        setFeedback("✅ Angel $name created")
                        delay(500)
                        fetchAgents()
                    } else {
                        setFeedback("❌ ${r.error}")
                    }
                }
        }
    }

    /**
     * Polls for the QR code up to 20 times, 3 seconds apart, about one minute in all. A failed
     * call counts as an attempt like a response without a code.
     */
    fun getQrCode(name: String) {
        viewModelScope.launch {
            setFeedback("⏳ Waiting for QR code...")
            var attempts = 0
            val maxAttempts = 20
            var lastData: QrCodeResponse? = null
            // Poll until a QR code is available or the attempts run out
            while (attempts < maxAttempts && lastData == null) {
                val result = repository?.getQrCode(name)
                val r = result?.getOrNull()
                // Only a response that actually carries `qrCode` ends the wait. Responses without
                // it are discarded and the loop tries again.
                if (r?.qrCode != null) {
                    lastData = r
                    break
                }
                attempts++
                delay(3000)
            }
            if (lastData != null) {
                _screenData.value = mapOf("type" to "qrcode", "name" to name, "data" to lastData)
                setFeedback(null)
            } else {
                // After the attempts run out, one last call still opens the QR screen with
                // whatever it returns, so the user sees the server's current response next to the
                // timeout message.
                setFeedback("⏱ QR code not generated yet. Try again later.")
                repository?.getQrCode(name)?.onSuccess { r ->
                    _screenData.value = mapOf("type" to "qrcode", "name" to name, "data" to r)
                }
            }
        }
    }


    // ===== Agent-config save actions =====

    fun saveContent(name: String, subtype: String, content: String) {
        viewModelScope.launch {
            setFeedback("⏳ Saving $subtype...")
            // Only "env" and "soul" are writable. Any other subtype gives a null result, so
            // nothing is sent and the progress message stays.
            val result = when (subtype) {
                "env" -> repository?.putEnv(name, content)
                "soul" -> repository?.putSoul(name, content)
                else -> null
            }
            result?.onSuccess { r ->
                setFeedback(if (r.success) "✅ $subtype saved" else "❌ ${r.error}")
                // The editor closes on any server response, including one with success false. A
                // transport failure keeps it open so the text is not lost.
                _screenData.value = emptyMap()
            }?.onFailure { e ->
                setFeedback("❌ ${e.message}")
            }
        }
    }

    fun saveAllowlist(name: String, numbers: String) {
        viewModelScope.launch {
            setFeedback("⏳ Saving allowlist...")
            // With no repository the screen is closed and nothing is sent. Otherwise it closes
            // after the call whatever the outcome.
            val result = repository?.putAllowlist(name, numbers)
                ?: run { _screenData.value = emptyMap(); return@launch }
            result.onSuccess { r ->
                setFeedback(if (r.success) "✅ Allowlist saved" else "❌ ${r.error}")
            }.onFailure { e ->
                setFeedback("❌ ${e.message}")
            }
            _screenData.value = emptyMap()
        }
    }

    fun saveWhatsAppCloud(name: String, req: WhatsAppCloudRequest) {
        viewModelScope.launch {
            setFeedback("⏳ Saving WhatsApp Cloud config...")
            val result = repository?.putWhatsAppCloud(name, req)
            result?.onSuccess { r ->
                setFeedback(if (r.success) "✅ WhatsApp Cloud saved" else "❌ ${r.error}")
            }?.onFailure { e ->
                setFeedback("❌ ${e.message}")
            }
            // Closes the form even when no repository exists, then re-reads the agent list after
            // one second.
            _screenData.value = emptyMap()
            // Refresh the agent list after a short pause
            kotlinx.coroutines.delay(1000)
            fetchAgents()
        }
    }

    fun saveGroups(name: String, enabled: Boolean) {
        viewModelScope.launch {
            setFeedback("⏳ ${if (enabled) "Enabling" else "Disabling"} groups...")
            val result = repository?.putGroups(name, enabled)
                ?: run { _screenData.value = emptyMap(); return@launch }
            result.onSuccess { r ->
                setFeedback(if (r.success) "✅ Groups updated" else "❌ ${r.error}")
            }.onFailure { e ->
                setFeedback("❌ ${e.message}")
            }
            _screenData.value = emptyMap()
        }
    }

    fun savePermissions(name: String, admin: List<String>, userCommands: List<String>) {
        viewModelScope.launch {
            setFeedback("⏳ Saving permissions...")
            val result = repository?.putPermissions(name, admin, userCommands)
                ?: run { _screenData.value = emptyMap(); return@launch }
            result.onSuccess { r ->
                setFeedback(if (r.success) "✅ Permissions saved" else "❌ ${r.error}")
            }.onFailure { e ->
                setFeedback("❌ ${e.message}")
            }
            _screenData.value = emptyMap()
        }
    }

    fun saveModel(name: String, req: ModelRequest) {
        viewModelScope.launch {
            setFeedback("⏳ Saving model config...")
            val result = repository?.putModel(name, req)
                ?: run { _screenData.value = emptyMap(); return@launch }
            result.onSuccess { r ->
                setFeedback(if (r.success) "✅ Model saved" else "❌ ${r.error}")
            }.onFailure { e ->
                setFeedback("❌ ${e.message}")
            }
            _screenData.value = emptyMap()
        }
    }


    fun saveMedia(name: String, req: MediaRequest) {
        viewModelScope.launch {
            setFeedback("⏳ Saving media config...")
            repository?.putMedia(name, req)
                ?.onSuccess { r -> setFeedback(if (r.success) "✅ Media saved" else "❌ ${r.error}") }
                ?.onFailure { setFeedback("❌ ${it.message}") }
            // Media and tools saves close their screen whatever the outcome, even when no
            // repository exists.
            _screenData.value = emptyMap()
        }
    }

    fun saveTools(name: String, toolset: String, enable: Boolean) {
        viewModelScope.launch {
            setFeedback("⏳ ${if(enable)"Enabling" else "Disabling"} $toolset...")
            repository?.putTools(name, toolset, enable)
                ?.onSuccess { r -> setFeedback(if (r.success) "✅ Tools updated" else "❌ ${r.error}") }
                ?.onFailure { setFeedback("❌ ${it.message}") }
            _screenData.value = emptyMap()
        }
    }

    fun forwardEmail(name: String) {
        viewModelScope.launch {
            setFeedback("⏳ Forwarding unseen emails to WhatsApp...")
            repository?.forwardEmail(name)
                ?.onSuccess { r: ForwardResponse ->
                    if (r.success) {
                        // Builds the summary from the server's counts. For example forwarded 3,
                        // totalFound 5 and skipped 1 give "✅ 3/5 emails forwarded · 1 duplicate(s)
                        // skipped". The current screen is left open.
                        val dup = if (r.skipped > 0) " · ${r.skipped} duplicate(s) skipped" else ""
                        setFeedback("✅ ${r.forwarded}/${r.totalFound} emails forwarded$dup")
                    } else setFeedback("❌ ${r.error}")
                }
                ?.onFailure { setFeedback("❌ ${it.message}") }
        }
    }

    fun clearSessions(name: String) {
        viewModelScope.launch {
            setFeedback("⏳ Clearing sessions...")
            repository?.clearSessions(name)
                ?.onSuccess { r -> setFeedback(if (r.success) "✅ Sessions cleared" else "❌ ${r.error}") }
                ?.onFailure { setFeedback("❌ ${it.message}") }
            // Closes the screen after clearing, even on failure.
            _screenData.value = emptyMap()
        }
    }

    fun deleteSessionFile(name: String, file: String) {
        viewModelScope.launch {
            setFeedback("⏳ Deleting session file...")
            repository?.deleteSessionFile(name, file)
                ?.onSuccess { r -> setFeedback(if(r.success) "✅ File deleted" else "❌ ${r.error}") }
                ?.onFailure { setFeedback("❌ ${it.message}") }
            // Re-reads the session list so the deleted file disappears, or stays listed if the
            // delete failed.
            fetchSessions(name)
        }
    }

    fun applyPersona(name: String, path: String, lang: String) {
        viewModelScope.launch {
            setFeedback("⏳ Applying persona...")
            repository?.applyPersona(name, path, lang)
                ?.onSuccess { r ->
                    if (r.success) {
                        setFeedback("✅ Persona applied, restarting...")
                        // A successful apply is followed by a restart whose result is ignored,
                        // then by a list refresh. The screen is closed afterwards in every case,
                        // including when no repository exists.
                        delay(500); repository?.agentAction(name, "restart"); delay(1500); fetchAgents()
                    } else setFeedback("❌ ${r.error}")
                }
                ?.onFailure { setFeedback("❌ ${it.message}") }
            _screenData.value = emptyMap()
        }
    }

    /**
     * Holds the coroutine-driven actions that save persona, email, forwarding and Telegram
     * settings and run the social forwarding collection, then report the outcome through
     * the feedback message.
     */

    fun createPersona(name: String, description: String, instructions: String) {
        viewModelScope.launch {
            setFeedback("⏳ Creating persona preset...")
            // Unlike the save helpers, a missing repository leaves the progress message showing
            // and the screen unchanged.
            val repo = repository ?: return@launch
            repo.createPersona(CreatePersonaRequest(name, description, instructions))
                .onSuccess { r ->
                    if (r.success) {
                        setFeedback("✅ Persona preset created")
                        // The agent name comes from the screen that is open now. If that screen
                        // has no "name" entry, the coroutine ends without reloading the personas.
                        val n = _screenData.value["name"] as? String ?: return@launch
                        fetchPersonas(n)
                    } else setFeedback("❌ ${r.error}")
                }
                .onFailure { setFeedback("❌ ${it.message}") }
        }
    }

    fun saveEmail(name: String, req: EmailRequest) {
        viewModelScope.launch {
            setFeedback("⏳ Saving email config...")
            val repo = repository ?: return@launch
            // The form closes on any server response, including success false. A transport failure
            // leaves it open.
            repo.putEmail(name, req)
                .onSuccess { r -> setFeedback(if (r.success) "✅ Email config saved" else "❌ ${r.error}"); _screenData.value = emptyMap() }
                .onFailure { setFeedback("❌ ${it.message}") }
        }
    }

    fun saveForwardConfig(name: String, req: ForwardConfigRequest) {
        viewModelScope.launch {
            setFeedback("⏳ Saving social monitoring...")
            val repo = repository ?: return@launch
            repo.putForwardConfig(name, req)
                .onSuccess { r ->
                    setFeedback(if (r.success) "✅ Social monitoring saved" else "❌ ${r.error}")
                    _screenData.value = emptyMap()
                }
                .onFailure { setFeedback("❌ ${it.message}") }
        }
    }

    /**
     * Triggers one collection run and then opens the feed screen. The feed opens even when the run
     * reports success false, so whatever was collected can still be seen.
     */
    fun runSocialForward(name: String) {
        viewModelScope.launch {
            setFeedback("⏳ Collecting social feed...")
            val repo = repository ?: return@launch
            repo.runForwardConfig(name)
                .onSuccess { r ->
                    val suffix = if (r.errors.isNotEmpty()) " · ${r.errors.size} error(s)" else ""
                    // Example: added 4, sent 2 and one entry in errors give "✅ 4 new item(s), 2
                    // sent · 1 error(s)". On failure the text falls back from `error` to the first
                    // entry of `errors`, then to a fixed message.
                    setFeedback(
                        if (r.success) "✅ ${r.added} new item(s), ${r.sent} sent$suffix"
                        else "❌ ${r.error.ifBlank { r.errors.firstOrNull() ?: "Social collection failed" }}"
                    )
                    fetchFeed(name)
                }
                .onFailure { setFeedback("❌ ${it.message}") }
        }
    }

    fun saveTelegramAllowlist(name: String, users: String) {
        viewModelScope.launch {
            setFeedback("⏳ Saving Telegram allowlist...")
            // Both Telegram save actions close the screen on every path, including a missing
            // repository.
            val repo = repository ?: run { _screenData.value = emptyMap(); return@launch }
            repo.putTelegramAllowlist(name, users)
                .onSuccess { r -> setFeedback(if (r.success) "✅ Telegram allowlist saved" else "❌ ${r.error}") }
                .onFailure { setFeedback("❌ ${it.message}") }
            _screenData.value = emptyMap()
        }
    }

    fun saveTelegramGroups(name: String, enabled: Boolean) {
        viewModelScope.launch {
            setFeedback("⏳ ${if (enabled) "Enabling" else "Disabling"} Telegram groups...")
            val repo = repository ?: run { _screenData.value = emptyMap(); return@launch }
            repo.putTelegramGroups(name, enabled)
                .onSuccess { r -> setFeedback(if (r.success) "✅ Telegram groups updated" else "❌ ${r.error}") }
                .onFailure { setFeedback("❌ ${it.message}") }
            _screenData.value = emptyMap()
        }
    }

    /** Save Telegram bot token. Clears screenData on success.
     *  On failure, reports the error through the feedback message. */
    fun saveTelegramToken(name: String, botToken: String) {
        viewModelScope.launch {
            setFeedback("⏳ Connecting Telegram...")
            val repo = repository ?: return@launch
            repo.putTelegram(name, TelegramRequest(botToken))
                .onSuccess { r ->
                    if (r.success == true) {
                        // `success` is compared with true, so a null value counts as failure. On
                        // failure the form stays open and shows the bridge's message, or
                        // "Connection failed" when none is present.
                        setFeedback("✅ Telegram connected")
                        _screenData.value = emptyMap()
                    } else {
                        val msg = r.bridge?.message ?: "Connection failed"
                        setFeedback("❌ $msg")
                    }
                }
                .onFailure { e ->
                    setFeedback("❌ ${e.message}")
                }
        }
    }

    /** Clear screenData. */
    fun clearScreenData() {
        // Closes any detail screen. The chat state is not touched.
        _screenData.value = emptyMap()
    }

    // ── In-chat AI ─────────────────────────────────────────────────────

    /** Start or resume a chat with an agent. Pass sessionId to load a specific session. */
    fun startChat(name: String, sessionId: String? = null) {
        // Chooses between three sources: an explicit session, the last session remembered for this
        // agent, or the newest session from the server.
        if (sessionId != null) {
            // Explicit session requested
            loadChatSession(name, sessionId)
        } else {
            val existingSessionId = _lastChatSessions[name]
            // A non-empty message list together with a remembered session means the chat can be
            // shown as it is, with no request.
            if (existingSessionId != null && _chatMessages.value.isNotEmpty()) {
                // Resume existing, active session
                _screenData.value = mapOf("type" to "chat", "name" to name)
            } else if (existingSessionId != null) {
                // Reload the last known session
                loadChatSession(name, existingSessionId)
            } else {
                // No known session — fetch sessions to find the most recent one
                _screenData.value = mapOf("type" to "chat", "name" to name)
                // The chat screen opens at once and fills in when the session arrives. A failed
                // request or an empty list leaves it with the current messages.
                viewModelScope.launch {
                    val repo = repository ?: return@launch
                    repo.getChatSessions(name)
                        .onSuccess { response ->
                            val sessions = response.sessions
                            if (sessions.isNotEmpty()) {
                                // The first session in the server's list is taken as the most
                                // recent and remembered, so the next startChat for this agent
                                // takes the reload path.
                                val mostRecent = sessions.first().id
                                _lastChatSessions[name] = mostRecent
                                loadChatSession(name, mostRecent)
                            }
                        }
                }
            }
        }
    }

    /** Browse chat sessions for an agent. */
    fun fetchChatSessions(name: String) {
        viewModelScope.launch {
            setFeedback("⏳ Loading sessions...")
            val repo = repository ?: return@launch
            // The list screen shows a preview per session, which costs one extra request for each
            // session before the screen appears.
            repo.getChatSessions(name)
                .onSuccess { response ->
                    _screenData.value = mapOf(
                        "type" to "chat-sessions",
                        "name" to name,
                        "data" to withLastMessagePreviews(name, response)
                    )
                    setFeedback(null)
                }
                .onFailure { e ->
                    setFeedback("❌ ${e.message}")
                }
        }
    }

    /**
     * Adds a preview to every session by fetching each one in parallel and taking the content of
     * its last message. A session whose fetch fails or has no messages is kept as it was. `map`
     * plus `awaitAll` keep the server's order.
     */
    private suspend fun withLastMessagePreviews(
        name: String,
        response: ChatSessionsResponse
    ): ChatSessionsResponse {
        val repo = repository ?: return response
        return coroutineScope {
            val sessions = response.sessions.map { session ->
                async {
                    // Attach the last message of each session as its preview
                    val last = repo.getChatSession(name, session.id).getOrNull()
                        ?.session?.messages?.lastOrNull()
                    // Example: a session whose last message reads "see you" gets lastMessage "see
                    // you". The other fields are copied unchanged.
                    if (last != null) session.copy(lastMessage = last.content) else session
                }
            }.awaitAll()
            response.copy(sessions = sessions)
        }
    }

    /** Load a previous chat session into the current chat view. */
    fun loadChatSession(name: String, sessionId: String) {
        // Replaces the current chat with a stored session, then opens the chat screen. If the
        // response has no session, the old messages and session id stay, but the screen still
        // switches to chat.
        viewModelScope.launch {
            setFeedback("⏳ Loading session...")
            val repo = repository ?: return@launch
            repo.getChatSession(name, sessionId)
                .onSuccess { response ->
                    val session = response.session
                    if (session != null) {
                        chatMessageIdCounter = 0L
                        // Stored messages get ids 0 to n-1, and the counter is then set to n. For
                        // example a 4-message session leaves the counter at 4, so the next user
                        // message gets id 4 and cannot clash with a stored one.
                        val msgs = session.messages.mapIndexed { i, m ->
                            ChatMessage(i.toLong(), m.role, m.content)
                        }
                        _chatMessages.value = msgs
                        chatMessageIdCounter = msgs.size.toLong()
                        _chatSessionId.value = sessionId
                    }
                    setFeedback(null)
                    _screenData.value = mapOf("type" to "chat", "name" to name)
                }
                .onFailure { e ->
                    setFeedback("❌ ${e.message}")
                }
        }
    }

    // ── Chat operations ──────────────────────────────────────────────────

    /**
     * Send a chat message to an agent. Streams the assistant's reply and
     * falls back to a one-shot converse plus a `seen` receipt if the
     * stream fails. Slash commands are handled locally.
     */
    fun sendChatMessage(name: String, message: String) {
        // Empty input and a turn already running are both ignored, so at most one assistant
        // placeholder exists at any time.
        if (message.isBlank() || _chatLoading.value) return

        viewModelScope.launch {
            // Add user message to chat
            _chatMessages.value = _chatMessages.value + ChatMessage(
                id = chatMessageIdCounter++,
                role = "user",
                text = message
            )
            _chatLoading.value = true
            _chatLiveSteps.value = emptyList()
            _chatReceipt.value = null

            val repo = repository ?: run {
                setFeedback("❌ Not connected")
                _chatLoading.value = false
                return@launch
            }

            // Handle slash commands locally
            if (message.startsWith("/")) {
                // A slash command never reaches the agent. Its text answer is appended as an
                // assistant message, and no session id or receipt changes.
                val response = handleSlashCommand(repo, name, message)
                _chatMessages.value = _chatMessages.value + ChatMessage(
                    id = chatMessageIdCounter++,
                    role = "assistant",
                    text = response
                )
                // For "/clear", newChat has already emptied the list inside handleSlashCommand.
                // The list then holds only the "cleared" reply, with id 0.
                _chatLoading.value = false
                return@launch
            }

            // Lightweight status card: only "thinking" vs "seen".
            val assistantMsgId = chatMessageIdCounter++
            _chatMessages.value = _chatMessages.value + ChatMessage(
                id = assistantMsgId,
                role = "assistant",
                text = "thinking"
            )

            // Tracks whether the placeholder was already replaced, so a later "error" event does
            // not add a second answer.
            var gotReply = false

            val sessionId = _chatSessionId.value
            // Start the stream response extraction
            var accumulatedResponse = ""
            // Called by converseStream for each event it delivers. "reply" replaces the
            // placeholder, "push" appends an extra message, "status" adds a live step, "error"
            // replaces the placeholder only if no reply came, and "done" ends the loading state.
            val onEvent: (AgentRepository.ConverseStreamEvent) -> Unit = { event: AgentRepository.ConverseStreamEvent ->
                when (event.event) {
                    "receipt" -> _chatReceipt.value = event.data["status"] ?: "seen"
                    "reply" -> {
                        // Clearing the receipt here hides the "seen" line as soon as the answer
                        // exists.
                        _chatReceipt.value = null
                        gotReply = true
                        val text: String = event.data["response"] ?: ""
                        accumulatedResponse = ""
                        // Keep the session for the next turn, as the one-shot path below does.
                        event.data["session_id"]?.takeIf { it.isNotBlank() }?.let { _chatSessionId.value = it; _lastChatSessions[name] = it }
                        // Drops the placeholder by its saved id and appends the reply under a
                        // fresh id, so the reply always lands at the end of the list. App-action
                        // markers run on the main thread, as in the one-shot path below.
                        viewModelScope.launch {
                            // Markers are stripped before the text is shown, so a reply that is
                            // only a marker ends up as an empty assistant message.
                            val displayText = handleMelbetorAppCommands(getApplication<Application>(), text)
                            _chatMessages.value =
                                _chatMessages.value.filter { msg: ChatMessage -> msg.id != assistantMsgId } +
                                        ChatMessage(id = chatMessageIdCounter++, role = "assistant", text = displayText)
                            // Notifies only when this agent's chat is not the visible screen, as
                            // checked inside fireChatNotification.
                            fireChatNotification(name, displayText)
                        }
                    }

                    "push" -> {
                        // A push does not touch the placeholder, so a push arriving mid-turn
                        // appears above the eventual reply.
                        val text: String = event.data.get("message") ?: ""
                        // An agent push arrived on this open chat stream —
                        // append it as a new assistant message and notify.
                        _chatMessages.value = _chatMessages.value + ChatMessage(
                            id = chatMessageIdCounter++,
                            role = "assistant",
                            text = text
                        )
                        fireChatNotification(name, text)
                    }

                    "status" -> {
                        val liveStatus: Any? = event.data.get("trace")
                        // Only string traces are used. Other value types are ignored.
                        if (liveStatus is String) {
                            // Strips leading and trailing spaces and control characters. A blank
                            // trace adds no step.
                            val trimmed: String = liveStatus.trim { it <= ' ' }
                            // Example: a trace of "  Reading file\n" adds the step "Reading file".
                            if (trimmed.isNotEmpty()) _chatLiveSteps.value = _chatLiveSteps.value + trimmed
                        }
                    }

                    "error" -> {
                        _chatReceipt.value = null
                        // After a reply has arrived, a later error event is ignored, so a good
                        // answer is never overwritten.
                        if (!gotReply) {
                            _chatMessages.value =
                                _chatMessages.value.filter { msg: ChatMessage -> msg.id != assistantMsgId } +
                                        ChatMessage(
                                            id = chatMessageIdCounter++,
                                            role = "assistant",
                                            text = "❌ " + event.data.get("error")
                                        )
                            gotReply = true
                        }
                    }

                    "done" -> _chatLoading.value = false
                }
            }

            // Any result without an exception counts as a completed stream. The turn then ends
            // here, and the one-shot fallback below runs only when the stream call itself failed.
            val streamResult = repo.converseStream(name, message, sessionId, onEvent)
            val gotConnection = streamResult.exceptionOrNull() == null
            if (gotConnection) {
                _chatLoading.value = false
                _chatLiveSteps.value = emptyList()
                _chatReceipt.value = null
                return@launch
            }

            // Fallback path: the placeholder is removed first, so the one-shot answer or error is
            // appended in its place.
            _chatMessages.value =
                _chatMessages.value.filter { msg: ChatMessage -> msg.id != assistantMsgId }

            // The receipt is shown as "seen" while the one-shot request runs, since no receipt
            // events come on this path.
            _chatReceipt.value = "seen"
            // The session id read before streaming is reused, so the fallback continues the same
            // conversation.
            val requestBody = ConverseRequest(message = message, sessionId = sessionId)
            val result = repo.converse(name, requestBody)
            result.onSuccess { response ->
                val err = response.error
                // An `error` in the body is shown as a warning, and the session id is left as it
                // was.
                if (err != null) {
                    _chatMessages.value = _chatMessages.value + ChatMessage(
                        id = chatMessageIdCounter++,
                        role = "assistant",
                        text = "⚠️ $err"
                    )
                } else {
                    // Update session ID for next turn
                    val newSessionId = response.sessionId
                    // The returned id replaces the current one even when it is null. A reply
                    // without a session id therefore makes the next turn start without one.
                    _chatSessionId.value = newSessionId
                    newSessionId?.let { id ->
                        _lastChatSessions[name] = id
                    }
                    // Intercept /melbetor-app commands — perform locally and replace response
                    val displayText = handleMelbetorAppCommands(getApplication<Application>(), response.response)
                    // Same marker handling and notification as the streamed "reply" event, so both
                    // paths show the same text.
                    _chatMessages.value = _chatMessages.value + ChatMessage(
                        id = chatMessageIdCounter++,
                        role = "assistant",
                        text = displayText
                    )
                    fireChatNotification(name, displayText)
                }
            }
            result.onFailure { error ->
                _chatMessages.value = _chatMessages.value + ChatMessage(
                    id = chatMessageIdCounter++,
                    role = "assistant",
                    text = "❌ Connection error: ${error.message ?: "unknown"}"
                )
            }

            // The fallback always clears the turn state here, whether the one-shot call succeeded
            // or failed.
            _chatLoading.value = false
            _chatLiveSteps.value = emptyList()
            _chatReceipt.value = null
        }
    }

    /**
     * Read pending file bytes via ContentResolver, upload each to the agent's workspace,
     * then send the chat message with the uploaded workspace items as a [[media]] block.
     */
    fun uploadAndSendChatMessage(
        name: String,
        text: String,
        pendingFiles: List<PendingFile>,
        onUploading: (Boolean) -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        // A call with no text and no files does nothing. Text alone still goes through upload
        // handling with an empty file list, which sends just the trimmed text.
        if (text.isBlank() && pendingFiles.isEmpty()) return

        viewModelScope.launch {
            val repo = repository ?: run {
                setFeedback("❌ Not connected")
                return@launch
            }

            // onUploading(true) runs only after the repository check, so a missing connection
            // never leaves the caller in the uploading state.
            onUploading(true)
            val uploadedFiles = mutableListOf<WorkspaceItem>()

            // Files are uploaded one after another in list order. A file whose stream cannot be
            // opened is skipped without calling onError, and a failed upload reports through
            // onError and the loop moves on to the next file.
            for (pf in pendingFiles) {
                val stream = getApplication<Application>()
                    .contentResolver.openInputStream(pf.uri)
                // The read is moved to the IO dispatcher because readBytes blocks. `use` closes
                // the stream even if the read throws.
                val bytes = stream?.use { input ->
                    withContext(Dispatchers.IO) {
                        input.readBytes()
                    }
                }
                if (bytes != null) {
                    // NO_WRAP keeps the Base64 text on one line, so the data URL below stays a
                    // single string.
                    val base64 = Base64.encodeToString(
                        bytes,
                        Base64.NO_WRAP
                    )
                    // Example: a PNG gives "data:image/png;base64,iVBOR...", in the form the
                    // upload call takes as file content.
                    val dataUrl = "data:${pf.mimeType};base64,$base64"
                    // Upload to workspace root (just filename, no subdirectory)
                    val uploadResult = repo.uploadWorkspaceFile(
                        itemPath = "",
                        name = pf.name,
                        content = dataUrl,
                        mimeType = pf.mimeType
                    )
                    // Only uploads whose response carries an item are collected, and those items
                    // alone end up in the media block.
                    uploadResult.onSuccess { resp ->
                        resp.item?.let { uploadedFiles.add(it) }
                    }
                    uploadResult.onFailure { e ->
                        onError("Upload failed: ${pf.name} - ${e.message}")
                    }
                }
            }

            onUploading(false)

            // Build the final message including uploaded files as media blocks
            val finalMessage = if (uploadedFiles.isEmpty()) {
                text.trim()
            } else {
                buildMediaPrompt(text.trim(), uploadedFiles)
            }

            // Goes through the normal send path. If a turn is still loading, or the final text is
            // blank, sendChatMessage drops it silently even though the files were uploaded.
            sendChatMessage(name, finalMessage)
        }
    }

    /** Build a media prompt: user text + [[media]] block with local /root paths. */
    private fun buildMediaPrompt(text: String, media: List<WorkspaceItem>): String {
        // Output layout: the user's text when there is any, a blank line, "[[media]]", one line
        // per file, "[[/media]]", a blank line, then a fixed instruction sentence, all joined with
        // "\n".
        if (media.isEmpty()) return text
        val lines = mutableListOf<String>()
        if (text.isNotBlank()) lines.add(text)
        lines.add("")
        lines.add("[[media]]")
        media.forEach { item ->
            // Include an absolute local path so the agent can open the uploaded file
            // directly, in addition to the workspace-relative path.
            val localPath = "/root/melbetor/workspace/${item.path}"
            // Five pipe-separated fields. For example, name "a.png", path "a.png", type
            // "image/png" and size 2048 give
            // "a.png|a.png|image/png|2048|/root/melbetor/workspace/a.png".
            lines.add("${item.name}|${item.path}|${item.mimeType}|${item.size}|$localPath")
        }
        lines.add("[[/media]]")
        lines.add("")
        lines.add("The files above are saved locally at the path in the last column; open them from there to inspect the uploaded media.")
        return lines.joinToString("\n")
    }

    // ── Slash Command Handler ──

    private suspend fun handleSlashCommand(
        repo: AgentRepository,
        name: String,
        msg: String
    ): String {
        // The whole message is lowercased before splitting, so commands match in any case and
        // arguments arrive in lowercase. Example: "/LOGS  50" gives command "/logs" and args
        // ["50"].
        val cmd = msg.trim().lowercase()
        val parts = cmd.split(Regex("\\s+"))
        val command = parts[0]
        val args = parts.drop(1)

        // Every branch returns display text and never throws out of here. Fetch failures become
        // "❌" strings through `fold`.
        return when (command) {
            "/help" -> {
                buildString {
                    appendLine("📋 **Available slash commands**")
                    appendLine()
                    appendLine("`/help` — Show this help")
                    appendLine("`/model` — Show current model & provider")
                    appendLine("`/tools` — Show enabled/disabled toolsets")
                    appendLine("`/persona` — List available personas")
                    appendLine("`/env` — Show environment variables")
                    appendLine("`/crons` — List scheduled cron jobs")
                    appendLine("`/queue` — Show pending queue tasks")
                    appendLine("`/feed` — Show recent feed items")
                    appendLine("`/logs` — Show recent angel logs (last 30 lines)")
                    appendLine("`/soul` — Show current SOUL/personality")
                    appendLine("`/skills` — Show enabled skills")
                    appendLine("`/system` — Show angel system info")
                    appendLine("`/clear` — Clear chat history")
                    appendLine()
                    append("Type `/command` to execute — it runs as an API call, not as an angel prompt.")
                }
            }

            "/model" -> {
                val result = repo.getModel(name)
                result.fold(
                    onSuccess = { m ->
                        buildString {
                            appendLine("🤖 **Model Configuration**")
                            appendLine()
                            appendLine("**Provider:** `${m.provider}`")
                            appendLine("**Model:** `${m.model}`")
                            appendLine("**Reasoning:** `${m.reasoning}`")
                            if (m.baseUrl.isNotBlank()) appendLine("**Base URL:** `${m.baseUrl}`")
                            // Only the last four characters of a set key are shown. For example a
                            // key ending in "wxyz" is shown as `****wxyz`, and a blank key as "not
                            // set".
                            append("**API Key:** ${if (m.apiKey.isNotBlank()) "`****${m.apiKey.takeLast(4)}`" else "`not set`"}")
                        }
                    },
                    onFailure = { "❌ Failed to fetch model: ${it.message}" }
                )
            }

            "/tools" -> {
                val result = repo.getTools(name)
                result.fold(
                    onSuccess = { t ->
                        buildString {
                            appendLine("🛠️ **Tools Configuration**")
                            appendLine()
                            if (t.disabledToolsets.isEmpty()) {
                                append("All toolsets are enabled.")
                            } else {
                                appendLine("**Disabled toolsets:**")
                                t.disabledToolsets.forEach { ts ->
                                    appendLine("  • `$ts`")
                                }
                            }
                        }
                    },
                    onFailure = { "❌ Failed to fetch tools: ${it.message}" }
                )
            }

            "/persona" -> {
                val result = repo.getPersonas()
                result.fold(
                    onSuccess = { p ->
                        buildString {
                            appendLine("👤 **Available Personas**")
                            if (p.en.isNotEmpty()) {
                                appendLine()
                                appendLine("**English (en):**")
                                p.en.forEach { per ->
                                    appendLine("  • **${per.name}** — ${per.description}")
                                }
                            }
                            if (p.pt.isNotEmpty()) {
                                appendLine()
                                appendLine("**Portuguese (pt):**")
                                p.pt.forEach { per ->
                                    appendLine("  • **${per.name}** — ${per.description}")
                                }
                            }
                            if (p.en.isEmpty() && p.pt.isEmpty()) {
                                append("No personas found.")
                            }
                        }
                    },
                    onFailure = { "❌ Failed to fetch personas: ${it.message}" }
                )
            }

            "/env" -> {
                val result = repo.getEnv(name)
                result.fold(
                    onSuccess = { e ->
                        buildString {
                            appendLine("🔧 **Environment Variables**")
                            appendLine()
                            if (e.content.isBlank()) {
                                append("No environment variables set.")
                            } else {
                                // Shows at most 30 lines. For example a 45-line file lists 30 of
                                // them and then "… and 15 more lines".
                                val lines = e.content.lines()
                                lines.take(30).forEach { line ->
                                    // Mask values that look like secrets
                                    if (line.contains("=")) {
                                        // Splits at the first "=" only, so values that contain "="
                                        // are kept whole.
                                        val (key, value) = line.split("=", limit = 2)
                                        // The masking test looks at the key, case-insensitively.
                                        // For example "api_key=abc" shows `api_key` = `****`,
                                        // while "MODE=dev" shows `MODE` = `dev`.
                                        val masked = if (key.contains("KEY", ignoreCase = true) ||
                                            key.contains("SECRET", ignoreCase = true) ||
                                            key.contains("TOKEN", ignoreCase = true) ||
                                            key.contains("PASSWORD", ignoreCase = true)
                                        ) "`****`" else "`$value`"
                                        appendLine("  `$key` = $masked")
                                    } else {
                                        appendLine("  $line")
                                    }
                                }
                                if (lines.size > 30) {
                                    appendLine("  … and ${lines.size - 30} more lines")
                                }
                            }
                        }
                    },
                    onFailure = { "❌ Failed to fetch env: ${it.message}" }
                )
            }

            "/feed" -> {
                val result = repo.getFeed(name)
                result.fold(
                    onSuccess = { f ->
                        buildString {
                            appendLine("📡 **Recent Feed Items**")
                            if (f.items.isEmpty()) {
                                appendLine()
                                append("No feed items.")
                            } else {
                                // Lists the first 10 items in server order. Each body is flattened
                                // to one line and cut at 100 characters, with "…" marking the cut.
                                f.items.take(10).forEach { item ->
                                    appendLine()
                                    appendLine("  **${item.title}**")
                                    if (item.from.isNotBlank()) appendLine("  From: ${item.from}")
                                    appendLine("  Channel: `${item.channel}`")
                                    if (item.body.isNotBlank()) {
                                        val preview = item.body.replace("\n", " ").take(100)
                                        appendLine("  $preview${if (item.body.length > 100) "…" else ""}")
                                    }
                                    appendLine("  `[${item.ts}]`")
                                }
                                if (f.items.size > 10) {
                                    appendLine()
                                    appendLine("  … and ${f.items.size - 10} more items")
                                }
                            }
                        }
                    },
                    onFailure = { "❌ Failed to fetch feed: ${it.message}" }
                )
            }

            "/logs" -> {
                // A missing or non-numeric argument falls back to 30 lines. The server is asked
                // for `count` lines, but at most the last 40 are shown, each cut to 200
                // characters.
                val count = args.firstOrNull()?.toIntOrNull() ?: 30
                val result = repo.getLogs(name, count)
                result.fold(
                    onSuccess = { l ->
                        buildString {
                            appendLine("📜 **Angel Logs** (last $count lines)")
                            appendLine()
                            if (l.logs.isBlank()) {
                                append("No logs available.")
                            } else {
                                val allLines = l.logs.lines()
                                allLines.takeLast(40).forEach { line ->
                                    val trimmed = line.take(200)
                                    appendLine("  $trimmed${if (line.length > 200) "…" else ""}")
                                }
                                // Example: "/logs 100" with 100 returned lines shows the last 40
                                // and then "… (60 more lines truncated)".
                                if (allLines.size > 40) {
                                    appendLine("  … (${allLines.size - 40} more lines truncated)")
                                }
                            }
                        }
                    },
                    onFailure = { "❌ Failed to fetch logs: ${it.message}" }
                )
            }

            "/soul" -> {
                val result = repo.getSoul(name)
                result.fold(
                    onSuccess = { s ->
                        buildString {
                            appendLine("💭 **Current SOUL / Persona**")
                            appendLine()
                            if (s.content.isBlank()) {
                                append("No SOUL set.")
                            } else {
                                // Show at most the first 2000 chars
                                val preview = s.content.take(2000)
                                // The SOUL text is shown as a code block, cut at 2000 characters
                                // with a truncation note.
                                append("```\n$preview${if (s.content.length > 2000) "\n… (truncated)" else ""}\n```")
                            }
                        }
                    },
                    onFailure = { "❌ Failed to fetch soul: ${it.message}" }
                )
            }

            "/skills" -> {
                // "/skills" reads the same toolset data as "/tools" and only words it differently.
                val toolsResult = repo.getTools(name)
                toolsResult.fold(
                    onSuccess = { t ->
                        buildString {
                            appendLine("🧠 **Skills / Toolsets**")
                            appendLine()
                            if (t.disabledToolsets.isEmpty()) {
                                append("All skills/toolsets are enabled.")
                            } else {
                                appendLine("**Enabled:** all except:")
                                t.disabledToolsets.forEach { ts ->
                                    appendLine("  ❌ `$ts` (disabled)")
                                }
                            }
                        }
                    },
                    onFailure = { "❌ Failed to fetch skills: ${it.message}" }
                )
            }

            "/system" -> {
                // Fetches a single agent record, not the full list. Phone and Telegram lines
                // appear only when those fields are non-blank.
                val result = repo.getAgent(name)
                result.fold(
                    onSuccess = { agent ->
                        buildString {
                            appendLine("🖥️ **System Info — ${agent.name}**")
                            appendLine()
                            appendLine("**Status:** `${agent.status}`")
                            appendLine("**Running:** ${if (agent.running) "✅ Yes" else "❌ No"}")
                            appendLine("**Bridge:** `${agent.bridge}`")
                            appendLine("**Port:** `${agent.port}`")
                            appendLine("**WhatsApp:** ${if (agent.whatsapp) "✅ Connected" else "❌ Disconnected"}")
                            if (agent.phone.isNotBlank()) appendLine("**Phone:** `${agent.phone}`")
                            appendLine("**Language:** `${agent.lang}`")
                            appendLine("**Persona:** `${agent.persona}`")
                            if (agent.telegram.isNotBlank()) {
                                appendLine("**Telegram:** `${agent.telegram}`")
                            }
                        }
                    },
                    onFailure = { "❌ Failed to fetch angel info: ${it.message}" }
                )
            }

            "/crons" -> {
                val result = repo.getCrons(name)
                result.fold(
                    onSuccess = { c ->
                        buildString {
                            appendLine("⏰ **Cron Jobs**")
                            if (c.crons.isEmpty()) {
                                appendLine()
                                append("No cron jobs scheduled.")
                            } else {
                                c.crons.forEach { job ->
                                    appendLine()
                                    val jobName = job.name ?: "unnamed"
                                    // The job's own `state` takes priority. Without it, `enabled`
                                    // maps to "active" or "paused", and with neither the state is
                                    // "unknown".
                                    val state = job.state
                                        ?: job.enabled?.let { if (it) "active" else "paused" }
                                        ?: "unknown"
                                    appendLine("  **$jobName** ($state)")
                                    appendLine("  Schedule: `${job.scheduleText()}`")
                                    if (job.nextRunAt != null) {
                                        appendLine("  Next run: `${job.nextRunAt}`")
                                    }
                                }
                            }
                        }
                    },
                    onFailure = { "❌ Failed to fetch crons: ${it.message}" }
                )
            }

            "/queue" -> {
                val result = repo.getQueue(name)
                result.fold(
                    onSuccess = { q ->
                        buildString {
                            appendLine("📋 **Task Queue**")
                            if (q.tasks.isEmpty()) {
                                appendLine()
                                append("Queue is empty.")
                            } else {
                                q.tasks.forEach { task ->
                                    appendLine()
                                    appendLine("  **#${task.id}** — ${task.type}")
                                    appendLine("  Status: `${task.status}`")
                                    appendLine("  Created: `${task.createdAt}`")
                                    if (task.payload.isNotBlank()) {
                                        // Payloads are cut at 80 characters inside the code span,
                                        // with "…" when cut.
                                        val preview = task.payload.take(80)
                                        appendLine("  Payload: `$preview${if (task.payload.length > 80) "…" else ""}`")
                                    }
                                }
                            }
                        }
                    },
                    onFailure = { "❌ Failed to fetch queue: ${it.message}" }
                )
            }

            "/clear" -> {
                // Clears the chat directly. The confirmation text is still returned to the caller,
                // which appends it to the emptied list.
                newChat()
                "🗑️ Chat history cleared."
            }

            else -> "❌ Unknown command: `$command`\n\nType `/help` to see available commands."
        }
    }

    /** Start a new conversation — clears history and session. */
    fun newChat() {
        // The remembered session per agent in `_lastChatSessions` is kept. A later startChat
        // without a session id finds an empty list plus a remembered id and therefore reloads that
        // old session.
        chatMessageIdCounter = 0L
        _chatMessages.value = emptyList()
        _chatSessionId.value = null
    }

    /**
     * Process Melbetor app action markers in agent responses.
     * Format: ~~melbetor-app~~{json}~~
     *
     * Supported actions:
     *   open    → launch app by package name or URI
     *   notify  → show a heads-up notification from Melbetor
     *   clipboard → copy text to clipboard
     *   share   → open share sheet
     *   toast   → show a brief popup
     *   discover → list the installed apps that handle a given type
     *   get_contact → look up a contact by name or number
     *
     * Returns cleaned content with markers stripped.
     */
    private fun handleMelbetorAppCommands(ctx: android.content.Context, text: String): String {
        // The pattern needs the whole marker on one line, because `.` does not match line breaks.
        // It is lazy, so each match ends at the first "}~~" after the opening brace. Only markers
        // with the literal "~~hermina-app~~" prefix are acted on and removed.
        val pattern = Regex("~~hermina-app~~\\{.*?\\}~~")
        var result = text
        // Markers run in the order they appear. Each one is removed from the text after its
        // action, even when its JSON failed to parse, because the replace sits outside the try.
        pattern.findAll(text).forEach { mr ->
            try {
                val json = mr.value.removePrefix("~~hermina-app~~").removeSuffix("~~")
                // A parse error or any exception thrown by an action is swallowed by the catch
                // below, so one bad marker never stops the others or the reply.
                val obj = JSONObject(json)
                val action = obj.optString("action")

                when (action) {
                    "open" -> {
                        val pkg = obj.optString("target", "")
                        val uri = obj.optString("uri", "")
                        // A non-blank "uri" takes priority over "target" inside openApp.
                        openApp(ctx, pkg, uri)
                    }
                    "notify" -> {
                        val title = obj.optString("title", "Melbetor")
                        val body = obj.optString("body", "")
                        // A positive "delay_ms" postpones the notification on the main looper.
                        // Zero or a missing value shows it at once.
                        val delayMs = obj.optLong("delay_ms", 0L)
                        fireMelbetorNotification(ctx, title, body, delayMs)
                    }
                    "clipboard" -> {
                        val text = obj.optString("text", "")
                        if (text.isNotBlank()) {
                            // Blank text is ignored. Otherwise the clip is labelled "Melbetor" and
                            // a fixed confirmation toast is shown.
                            val cb = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            cb.setPrimaryClip(ClipData.newPlainText("Melbetor", text))
                            Toast.makeText(ctx, "✅ Copiado!", Toast.LENGTH_SHORT).show()
                        }
                    }
                    "share" -> {
                        val text = obj.optString("text", "")
                        val title = obj.optString("title", "Compartilhar")
                        if (text.isNotBlank()) {
                            val intent = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
                                type = "text/plain"
                                putExtra(android.content.Intent.EXTRA_TEXT, text)
                                putExtra(android.content.Intent.EXTRA_SUBJECT, title)
                            }
                            // The chooser is started from the application context, which Android
                            // only allows with FLAG_ACTIVITY_NEW_TASK.
                            ctx.startActivity(android.content.Intent.createChooser(intent, title).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK))
                        }
                    }
                    "toast" -> {
                        // Reads "text" first and falls back to "message". A blank result shows no
                        // toast.
                        val msg = obj.optString("text", obj.optString("message", ""))
                        if (msg.isNotBlank()) {
                            Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
                        }
                    }
                    "discover" -> {
                        // Discover which apps handle a specific app type
                        // e.g. ~~melbetor-app~~{"action":"discover","type":"spreadsheet"}~~
                        // e.g. ~~melbetor-app~~{"action":"discover","type":"pdf"}~~
                        discoverApps(ctx, obj)
                    }
                    "get_contact" -> {
                        // Search contacts by name
                        // e.g. ~~melbetor-app~~{"action":"get_contact","name":"bonde"}~~
                        val perm = ctx.checkSelfPermission(Manifest.permission.READ_CONTACTS)
                        // Without the contacts permission the lookup is not run. The app's system
                        // settings page opens instead, and the marker is not retried after the
                        // user grants access.
                        if (perm != PackageManager.PERMISSION_GRANTED) {
                            Toast.makeText(ctx,
                                "🔒 Allow contacts access: Settings > Permissions",
                                Toast.LENGTH_LONG).show()
                            // Open settings for this app
                            try {
                                val settingsIntent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                                    data = Uri.fromParts("package", ctx.packageName, null)
                                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                }
                                ctx.startActivity(settingsIntent)
                            } catch (_: Exception) {}
                        } else {
                            getContactImpl(ctx, obj)
                        }
                    }
                    else -> Unit
                }
            } catch (_: Exception) {
                // Silently ignore malformed markers
            }
            result = result.replace(mr.value, "")
        }
        return result.trim()
    }

    private fun getContactImpl(ctx: Context, obj: JSONObject) {
        // The search term comes from "name", or from "query" when "name" is missing, and is
        // trimmed. A blank term does nothing.
        val query = obj.optString("name", obj.optString("query", "")).trim()
        if (query.isBlank()) return

        val cr = ctx.contentResolver
        // Matches the term anywhere in either the display name or the number. For example "ana"
        // matches "Mariana", and a contact with two numbers produces two rows.
        val selection = "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} LIKE ?" +
            " OR ${ContactsContract.CommonDataKinds.Phone.NUMBER} LIKE ?"
        val selectionArgs = arrayOf("%$query%", "%$query%")

        val cursor = cr.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            null, selection, selectionArgs, null
        )

        // A null cursor and an empty result both give the same "No contact found" toast. The
        // cursor is closed when present.
        if (cursor == null || cursor.count == 0) {
            Toast.makeText(ctx, "❌ No contact found for \"$query\"", Toast.LENGTH_SHORT).show()
            cursor?.close()
            return
        }

        val contacts = mutableListOf<Pair<String, String>>() // name, phone
        while (cursor.moveToNext()) {
            val name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)) ?: ""
            val phone = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)) ?: ""
            // Keeps only digits and "+". For example "+1 (555) 010-2000" becomes "+15550102000",
            // the form put in the wa.me link below.
            val normalized = phone.replace(Regex("[^\\d+]"), "")
            // Rows with no name, or no digits left after normalising, are dropped. If every row is
            // dropped, the not-found toast is shown.
            if (name.isNotBlank() && normalized.isNotBlank()) {
                contacts.add(name to normalized)
            }
        }
        cursor.close()

        if (contacts.isEmpty()) {
            Toast.makeText(ctx, "❌ No contact found for \"$query\"", Toast.LENGTH_SHORT).show()
            return
        }

        // A single match opens a WhatsApp chat with that number. Several matches only list them in
        // a toast and open nothing.
        if (contacts.size == 1) {
            val (name, phone) = contacts.first()
            Toast.makeText(ctx, "📱 $name: $phone", Toast.LENGTH_LONG).show()
            // Auto-open WhatsApp chat
            val waUri = Uri.parse("https://wa.me/$phone")
            val waIntent = Intent(Intent.ACTION_VIEW, waUri).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            try {
                ctx.startActivity(waIntent)
            } catch (_: Exception) {
                // Fall back to launching WhatsApp by package (or its store page)
                openApp(ctx, "com.whatsapp", "")
            }
        } else {
            // Example: two matches give "📱 2 contacts: Ana: +1555…, Ana Work: +1444…".
            val list = contacts.joinToString(", ") { "${it.first}: ${it.second}" }
            Toast.makeText(ctx, "📱 ${contacts.size} contacts: $list", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Discover which packages are installed and can handle a given intent.
     *
     * Usage in agent response:
     *   📋 Posso usar:
     *   - Planilha → ~~melbetor-app~~{"action":"discover","type":"spreadsheet"}~~
     *   - PDF → ~~melbetor-app~~{"action":"discover","type":"pdf"}~~
     *   - Navegador → ~~melbetor-app~~{"action":"discover","type":"web"}~~
     */
    private fun discoverApps(ctx: Context, obj: JSONObject) {
        // Resolves one kind of app request to an intent, asks the package manager which apps can
        // handle it, and shows their labels in a toast. Nothing is launched.
        val type = obj.optString("type", "").trim().lowercase()
        // This is the marker's own "action" field. When handleMelbetorAppCommands calls in, it is
        // "discover", so a marker without "type" takes the second branch with that action string.
        val action = obj.optString("action", "")
        val mime = obj.optString("mime", "")
        val scheme = obj.optString("scheme", "")

        val intent = when {
            // A non-blank "type" always wins. An unknown type gives null and the "Unknown type"
            // toast, and does not fall through to the raw action branch.
            type.isNotBlank() -> when (type) {
                // File type shortcuts
                "pdf", "pdf_view", "leitor_pdf" -> Intent(Intent.ACTION_VIEW).setTypeAndNormalize("application/pdf")
                "planilha", "spreadsheet" -> Intent(Intent.ACTION_VIEW).setTypeAndNormalize("application/vnd.ms-excel")
                "image", "foto", "photo" -> Intent(Intent.ACTION_VIEW).setTypeAndNormalize("image/*")
                "video" -> Intent(Intent.ACTION_VIEW).setTypeAndNormalize("video/*")
                "audio", "som", "music" -> Intent(Intent.ACTION_VIEW).setTypeAndNormalize("audio/*")
                // Any file
                "arquivo", "file" -> Intent(Intent.ACTION_VIEW).setTypeAndNormalize("*/*")
                "anotação", "note", "notes", "notas" -> Intent(Intent.ACTION_SEND).setTypeAndNormalize("text/plain")
                // Camera
                "camera" -> Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                // Messaging
                "email", "mail" -> Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                "sms", "messaging", "mensagem", "msg" -> Intent(Intent.ACTION_SENDTO, Uri.parse("sms:"))
                // Phone
                "phone", "telefone", "dial", "call" -> Intent(Intent.ACTION_DIAL, Uri.parse("tel:"))
                // Document — any file that opens in Word/Docs
                "doc", "document" -> Intent(Intent.ACTION_VIEW).setTypeAndNormalize("application/msword")
                // Web
                "web", "browser", "navegador" -> Intent(Intent.ACTION_VIEW, Uri.parse("http://"))
                // Map
                "map", "mapa", "maps" -> Intent(Intent.ACTION_VIEW, Uri.parse("geo:"))
                else -> null
            }
            // Builds an intent from a raw action string, with an optional MIME type and a data URI
            // made of the scheme followed by ":".
            action.isNotBlank() -> {
                Intent(action).also {
                    if (mime.isNotBlank()) it.setTypeAndNormalize(mime)
                    if (scheme.isNotBlank()) it.data = Uri.parse("$scheme:")
                }
            }
            else -> null
        }

        if (intent == null) {
            Toast.makeText(ctx, "❌ Unknown type: ${type.ifBlank { action }}", Toast.LENGTH_SHORT).show()
            return
        }

        val pm = ctx.packageManager
        val handlers = pm.queryIntentActivities(intent, 0)
        // Distinct by package, so an app with several matching activities is listed once.
        val packages = handlers.mapNotNull { it.activityInfo?.applicationInfo }.distinctBy { it.packageName }

        if (packages.isEmpty()) {
            Toast.makeText(ctx, "❌ No app found for ${type.ifBlank { action }}", Toast.LENGTH_SHORT).show()
            return
        }

        val names = packages.map { it.loadLabel(pm).toString() }
        // The toast label is the type, or the action when the type is blank. Example: type "pdf"
        // with two handlers gives "📱 pdf → App A, App B".
        val label = type.ifBlank { action }
        Toast.makeText(ctx, "📱 $label → ${names.joinToString(", ")}",
            Toast.LENGTH_LONG).show()
    }

    /**
     * Fire a Melbetor notification that the user can tap to interact with the app.
     */
    private fun fireMelbetorNotification(ctx: Context, title: String, body: String, delayMs: Long = 0L) {
        // Posts a high-importance notification that opens MainActivity when tapped. Each call
        // posts a new notification, not a replacement.
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = "melbetor_app_actions"
        val ch = android.app.NotificationChannel(
            channelId, "App Actions",
            android.app.NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Notifications from angel app functions"
            enableVibration(true)
        }
        // Creating a channel whose id already exists does not create a second one, so calling this
        // on every notification is harmless.
        nm.createNotificationChannel(ch)

        val openIntent = Intent(ctx, com.melbetor.angels.MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // The request code comes from the title, so notifications with the same title share one
        // PendingIntent, which FLAG_UPDATE_CURRENT refreshes.
        val pending = android.app.PendingIntent.getActivity(
            ctx, title.hashCode(), openIntent,
            android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
        )

        val notification = android.app.Notification.Builder(ctx, channelId)
            .setContentTitle(title)
            .setContentText(body)
            .setSmallIcon(com.melbetor.angels.R.drawable.ic_notification)
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()

        // The notification is built now and only posted later, so a delayed notification shows the
        // content of the moment it was requested.
        if (delayMs > 0) {
            // Schedule the notification after delayMs
            android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                // The id is derived from the current time, so two delayed notifications do not
                // replace each other unless they fire in the same millisecond.
                nm.notify("melbetor_action_${System.currentTimeMillis()}".hashCode(), notification)
            }, delayMs)
        } else {
            nm.notify("melbetor_action_${System.currentTimeMillis()}".hashCode(), notification)
        }
    }

    private fun openApp(ctx: android.content.Context, target: String, uri: String) {
        // A URI opens with ACTION_VIEW. Otherwise the package's launch intent is used, and a
        // package that cannot be launched falls back to a market link. With both blank, nothing
        // happens.
        val intent: android.content.Intent? = when {
            uri.isNotBlank() -> {
                android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(uri))
            }
            target.isNotBlank() -> {
                // Try to launch by package name
                val launchIntent = ctx.packageManager.getLaunchIntentForPackage(target)
                launchIntent ?: android.content.Intent(
                    android.content.Intent.ACTION_VIEW,
                    android.net.Uri.parse("market://details?id=$target")
                )
            }
            else -> null
        }
        intent?.let {
            // NEW_TASK is needed because the context here can be the Application, not an Activity.
            it.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(it)
        }
    }

    internal fun fireChatNotification(name: String, response: String) {
        val sd = _screenData.value
        // No notification while the user is looking at this agent's chat. The check reads the
        // current screenData, so any other screen or agent lets it through.
        if (sd["type"] == "chat" && sd["name"] == name) return
        val ctx = getApplication<android.app.Application>()
        val nm = ctx.getSystemService(android.content.Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
        val channelId = "melbetor_chat_v2"
        val ch = android.app.NotificationChannel(channelId, "Chat Replies", android.app.NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Angel responses in chat"
            enableVibration(true)
        }
        nm.createNotificationChannel(ch)
        val intent = android.content.Intent(ctx, MainActivity::class.java).apply {
            flags = android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP or android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request code and notify id both derive from the agent name, so a newer reply replaces
        // the previous notification for that agent and does not stack.
        val pi = android.app.PendingIntent.getActivity(ctx, name.hashCode(), intent,
            android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE)
        // Cut to 120 characters first, then newlines become spaces, so the preview stays at 120
        // characters or less.
        val preview = response.take(120).replace("\n", " ")
        val notif = android.app.Notification.Builder(ctx, channelId)
            .setContentTitle("💬 $name")
            .setContentText(preview)
            .setSmallIcon(com.melbetor.angels.R.drawable.ic_notification)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()
        nm.notify("chat_$name".hashCode(), notif)
    }

    fun clearFeedback() {
        _uiState.value = _uiState.value.copy(feedbackMessage = null)
        _feedback.value = null
    }

    /**
     * Writes the message to both uiState and `feedback`. Null clears it, as clearFeedback does.
     */
    fun setFeedback(message: String?) {
        _uiState.value = _uiState.value.copy(feedbackMessage = message)
        _feedback.value = message
    }

    // ── Config management ───────────────────────────────────────────────────
    fun saveConfig(serverUrl: String, apiKey: String) {
        // Adds the first server and turns on the whole app. The URL is normalised first, and a URL
        // that fails normalisation sets an error state and adds nothing.
        ConnectionDiagnostics.normalizeBaseUrl(serverUrl).fold(
            onSuccess = { normalizedUrl ->
                val sc = ServerConfig(
                    id = "server_${System.currentTimeMillis()}",
                    url = normalizedUrl,
                    apiKey = apiKey,
                    name = normalizedUrl.removePrefix("https://").removePrefix("http://").split("/").first().take(20),
                    true,
                )
                settings.addServer(sc)
                _uiState.value = _uiState.value.copy(isConfigured = true)
                viewModelScope.launch {
                    // Order matters: the clients must exist before the first fetch, and the loops
                    // start last. fetchAgents reports server failures itself, so this catch only
                    // sees exceptions that escape these calls.
                    try {
                        initRepositories()
                        fetchAgents()
                        startAutoRefresh()
                        startConnectionCheck()
                    } catch (e: Exception) {
                        val issue = ConnectionDiagnostics.from(e, normalizedUrl)
                        _uiState.value = _uiState.value.copy(
                            error = issue.displayMessage,
                            connectionIssue = issue
                        )
                    }
                }
            },
            onFailure = { error ->
                val issue = ConnectionDiagnostics.from(error, serverUrl)
                _uiState.value = _uiState.value.copy(
                    error = issue.displayMessage,
                    connectionIssue = issue
                )
            }
        )
    }

    /**
     * Adds another server and rebuilds the clients, but neither changes `isConfigured` nor starts
     * polling. Those come from saveConfig or from the init block.
     */
    fun addServer(url: String, apiKey: String) {
        ConnectionDiagnostics.normalizeBaseUrl(url).fold(
            onSuccess = { normalizedUrl ->
                val sc = ServerConfig(
                    id = "server_${System.currentTimeMillis()}",
                    url = normalizedUrl,
                    apiKey = apiKey,
                    name = normalizedUrl.removePrefix("https://").removePrefix("http://").split("/").first().take(20),
                    true,
                )
                settings.addServer(sc)
                viewModelScope.launch {
                    // The new server takes part in the next fetch only if initRepositories gives
                    // it a client, which means it is active and not first in the settings list.
                    initRepositories()
                    fetchAgents()
                }
            },
            onFailure = { error ->
                val issue = ConnectionDiagnostics.from(error, url)
                setFeedback("❌ ${issue.title}: ${issue.message}")
            }
        )
    }

    /**
     * Removes the server from settings and drops its client, then rebuilds. When no servers
     * remain, clearConfig resets everything instead of fetching.
     */
    fun removeServer(id: String) {
        settings.removeServer(id)
        additionalRepositories.remove(id)
        viewModelScope.launch {
            initRepositories()
            // initRepositories returns early on an empty list, so the old primary client would
            // stay set without the clearConfig call here.
            if (settings.servers.isEmpty()) clearConfig() else fetchAgents()
        }
    }

    /** Makes the server primary (first in the list) and reloads the agents from it. */
    fun selectServer(server: ServerConfig) {
        // Moving the chosen server to the front makes initRepositories treat it as primary. The
        // previous primary becomes an additional server if it is active.
        settings.servers = listOf(server) + settings.servers.filter { it.id != server.id }
        initRepositories()
        // The open screen belonged to the old primary client, so it is closed before the agents
        // reload.
        clearScreenData()
        viewModelScope.launch { fetchAgents() }
    }

    /**
     * Empties every server setting, stops both loops and drops all clients, so later actions find
     * no repository and stop. UiState goes back to its defaults, which brings back the setup
     * state. The chat lists and screenData are left as they are.
     */
    fun clearConfig() {
        settings.servers = emptyList()
        settings.apiKey = ""
        settings.serverUrl = ""
        autoRefreshJob?.cancel()
        autoRefreshJob = null
        connectionCheckJob?.cancel()
        connectionCheckJob = null
        repository = null
        additionalRepositories.clear()
        _uiState.value = UiState()
        _connectionStatus.value = false
    }

    // ── Hermes self-update ──────────────────────────────────────────────────
    private suspend fun fetchHermesVersion(name: String) {
        val repo = repository ?: return
        // Opens the "hermes-update" screen with version info. updateHermesCheck and
        // pollBuildStatus later add keys to this screen while keeping its "data".
        repo.getHermesVersion(name).fold(
            onSuccess = { info ->
                _screenData.value = mapOf("type" to "hermes-update", "name" to name, "data" to info)
            },
            onFailure = { e -> setFeedback("❌ ${e.message}") }
        )
    }

    fun updateHermesCheck(name: String) {
        viewModelScope.launch {
            setFeedback("⏳ Checking for updates...")
            // The check result is added next to the existing "data" of the current screen, so the
            // version info loaded earlier stays visible.
            repository?.hermesCheck(name)?.fold(
                onSuccess = { r ->
                    setFeedback(null)
                    _screenData.value = mapOf("type" to "hermes-update", "name" to name, "data" to _screenData.value["data"], "checkResult" to r)
                },
                onFailure = { e -> setFeedback("❌ ${e.message}") }
            )
        }
    }

    fun rebuildHermesImage(name: String) {
        viewModelScope.launch {
            setFeedback("⏳ Starting image rebuild...")
            // A started build and an already running one both lead to status polling. Anything
            // else shows the server's error or a default text.
            repository?.rebuildImage(name)?.fold(
                onSuccess = { r ->
                    when {
                        r.started -> {
                            setFeedback("🔄 Rebuilding image...")
                            pollBuildStatus(name)
                        }
                        r.running -> {
                            setFeedback("⚠️ Build already in progress")
                            pollBuildStatus(name)
                        }
                        else -> setFeedback("❌ " + (r.error ?: "Failed to start build"))
                    }
                },
                onFailure = { e -> setFeedback("❌ ${e.message}") }
            )
        }
    }

    /**
     * Polls the image build status every 2 seconds, up to 120 times (about 4 minutes). The wait
     * comes before each call, so the first check happens 2 seconds after the start.
     */
    private fun pollBuildStatus(name: String) {
        viewModelScope.launch {
            var attempts = 0
            val maxAttempts = 120
            while (attempts < maxAttempts) {
                delay(2000)
                // Without a repository this attempt is skipped.
                repository?.imageBuildStatus(name)?.onSuccess { status ->
                    // The screen is updated only while the user is still on this agent's Hermes screen.
                    if (_screenData.value["type"] == "hermes-update" && _screenData.value["name"] == name) _screenData.value =
                        mapOf(
                            "type" to "hermes-update",
                            "name" to name,
                            "data" to _screenData.value["data"],
                            "buildStatus" to status,
                        )
                    // The final message shows success only when `ok` is exactly true. Null counts
                    // as failed. Once the attempts run out, no final message is set.
                    if (!status.running) {
                        setFeedback(
                            if (status.ok == true) "✅ Image rebuilt" else "❌ Image build failed"
                        )
                        return@launch
                    }
                }
                attempts++
            }
        }
    }

    fun recreateAgentContainer(name: String) {
        viewModelScope.launch {
            setFeedback("⏳ Recreating container...")
            val repository = repository ?: return@launch
            // An empty error text falls back to "Recreate failed". Only success triggers the
            // delayed list refresh.
            repository.recreateContainer(name).onSuccess { resp: RecreateContainerResponse ->
                setFeedback(if (resp.success) "✅ Container recreated" else "❌ ${resp.error.ifBlank { "Recreate failed" }}")
                if (resp.success) {
                    delay(1500)
                    fetchAgents()
                }
            }.onFailure { setFeedback("❌ ${it.message}") }
        }
    }

    fun recreateAllAgentContainers(name: String) {
        viewModelScope.launch {
            setFeedback("⏳ Recreating all containers...")
            val repository = repository ?: return@launch
            repository.recreateAllContainers(name).onSuccess { resp: RecreateAllResponse ->
                val succeeded = resp.results.values.count { it }
                // Counts the true entries of the per-container result map. For example {a: true,
                // b: false, c: true} gives "2/3". The list is refreshed in both cases.
                val total = resp.results.size
                setFeedback(
                    if (resp.success) "✅ $succeeded/$total containers recreated"
                    else "⚠️ $succeeded/$total recreated, some failed",
                )
                delay(1500)
                fetchAgents()
            }.onFailure { setFeedback("❌ ${it.message}") }
        }
    }
}

/**
 * Turns multi-line text into a one-line preview. Lines that start with "#" after leading spaces
 * are dropped, whitespace runs collapse to single spaces, and anything over 160 characters becomes
 * its first 157 plus "...". For example "# Title\nHello   world" gives "Hello world".
 */
private fun String.cleanChatPreview(): String = lineSequence()
    .filterNot { it.trimStart().startsWith("#") }
    .joinToString(" ")
    .replace(Regex("\\s+"), " ")
    .trim()
    .let { preview -> if (preview.length > 160) preview.take(157) + "..." else preview }
