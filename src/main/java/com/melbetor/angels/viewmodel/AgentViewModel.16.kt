package com.melbetor.angels.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melbetor.angels.MainActivity
import com.melbetor.angels.data.AgentRepository
import com.melbetor.angels.data.ConnectionDiagnostics
import com.melbetor.angels.data.ServerConfig
import com.melbetor.angels.data.Settings
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AgentViewModel(application: Application) : AndroidViewModel(application) {
    private var autoRefreshJob: Job? = null
    private var connectionCheckJob: Job? = null
    private var repository: AgentRepository? = null
    private val settings = Settings(application)

    private val _uiState = MutableStateFlow(UiState())
    private val _feedback = MutableStateFlow<String?>(null)
    private val _connectionStatus = MutableStateFlow(false)
    private val _screenData = MutableStateFlow<Map<String, Any?>>(emptyMap())
    private var additionalRepositories: MutableMap<String, AgentRepository> = mutableMapOf()

    internal fun fireChatNotification(name: String, response: String) {
        val sd = _screenData.value
        // No notification while the chat screen for this same name is already open, because the
        // reply is visible there.
        if (sd["type"] == "chat" && sd["name"] == name) return
        val ctx = getApplication<android.app.Application>()
        val nm = ctx.getSystemService(android.content.Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
        val channelId = "melbetor_chat_v2"
        val ch = android.app.NotificationChannel(channelId, "Chat Replies", android.app.NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Angel responses in chat"
            enableVibration(true)
        }
        // Creating a channel that already exists does nothing except update its name and
        // description, so calling this on every reply is allowed.
        nm.createNotificationChannel(ch)
        val intent = android.content.Intent(ctx, MainActivity::class.java).apply {
            flags = android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP or android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // The request code is derived from the name so each name gets its own PendingIntent and
        // does not overwrite another's.
        val pi = android.app.PendingIntent.getActivity(ctx, name.hashCode(), intent,
            android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE)
        // The preview is cut to 120 characters before newlines become spaces, so it never exceeds
        // 120; "hi\nthere" becomes "hi there".
        val preview = response.take(120).replace("\n", " ")
        val notif = android.app.Notification.Builder(ctx, channelId)
            .setContentTitle("💬 $name")
            .setContentText(preview)
            .setSmallIcon(com.melbetor.angels.R.drawable.ic_notification)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()
        // The ID is fixed per name, so a newer reply from the same name replaces its earlier
        // notification.
        nm.notify("chat_$name".hashCode(), notif)
    }

    /**
     * Feedback lives in both UiState and _feedback, and both are always written together.
     */
    fun clearFeedback() {
        _uiState.value = _uiState.value.copy(feedback = null)
        _feedback.value = null
    }

    fun setFeedback(message: String?) {
        _uiState.value = _uiState.value.copy(feedback = message)
        _feedback.value = message
    }

    // ── Config management ───────────────────────────────────────────────────
    fun saveConfig(serverUrl: String, apiKey: String) {
        ConnectionDiagnostics.normalizeBaseUrl(serverUrl).fold(
            onSuccess = { normalizedUrl ->
                val sc = ServerConfig(
                    id = "server_${System.currentTimeMillis()}",
                    url = normalizedUrl,
                    apiKey = apiKey,
                    label = normalizedUrl.removePrefix("https://").removePrefix("http://").split("/").first().take(20),
                    true,
                )
                settings.addServer(sc)
                _uiState.value = _uiState.value.copy(isLoading = true)
                viewModelScope.launch {
                    // Repositories must exist before fetching. Refresh and connection-check loops
                    // start only after the first fetch returns without throwing.
                    try {
                        initRepositories()
                        fetchAgents()
                        startAutoRefresh()
                        startConnectionCheck()
                    } catch (e: Exception) {
                        val issue = ConnectionDiagnostics.from(e, normalizedUrl)
                        _uiState.value = _uiState.value.copy(
                            isConnected = false,
                            errorMessage = issue.displayMessage,
                            connectionIssue = issue
                        )
                    }
                }
            },
            onFailure = { error ->
                val issue = ConnectionDiagnostics.from(error, serverUrl)
                _uiState.value = _uiState.value.copy(
                    errorMessage = issue.displayMessage,
                    connectionIssue = issue
                )
            }
        )
    }

    fun addServer(url: String, apiKey: String) {
        ConnectionDiagnostics.normalizeBaseUrl(url).fold(
            onSuccess = { normalizedUrl ->
                val sc = ServerConfig(
                    id = "server_${System.currentTimeMillis()}",
                    url = normalizedUrl,
                    apiKey = apiKey,
                    label = normalizedUrl.removePrefix("https://").removePrefix("http://").split("/").first().take(20),
                    true,
                )
                settings.addServer(sc)
                viewModelScope.launch {
                    // Unlike saveConfig, this does not set the loading flag or start the refresh
                    // or connection-check loops.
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

    fun removeServer(id: String) {
        settings.removeServer(id)
        // The cached repository for this server is dropped before repositories are rebuilt from
        // settings.
        additionalRepositories.remove(id)
        viewModelScope.launch {
            initRepositories()
            // Removing the last server resets everything through clearConfig.
            if (settings.servers.isEmpty()) clearConfig() else fetchAgents()
        }
    }

    fun clearConfig() {
        settings.servers = emptyList()
        settings.apiKey = ""
        settings.serverUrl = ""
        // Both loops are cancelled so nothing keeps polling after the configuration is wiped.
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
        // Without a repository this does nothing and shows no feedback.
        val repo = repository ?: return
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
            repository?.hermesCheck(name)?.fold(
                onSuccess = { r ->
                    setFeedback(null)
                    _screenData.value = mapOf("type" to "hermes-update", "name" to name, "data" to null, "checkResult" to r)
                },
                onFailure = { e -> setFeedback("❌ ${e.message}") }
            )
        }
    }

    fun rebuildHermesImage(name: String) {
        viewModelScope.launch {
            setFeedback("⏳ Starting image rebuild...")
            repository?.rebuildImage(name)?.fold(
                onSuccess = { r ->
                    when {
                        // Both a new build and one already running are polled, so progress is
                        // tracked either way.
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

}
