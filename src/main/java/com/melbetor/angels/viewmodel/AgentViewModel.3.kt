package com.melbetor.angels.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melbetor.angels.data.AgentRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AgentViewModel(application: Application) : AndroidViewModel(application) {

    private var repository: AgentRepository? = null
    /**
     * Null means no screen is requested.
     */
    private val _screenData = MutableStateFlow<Map<String, Any?>?>(null)

    // Dispatches a named agent action to the repository or to a screen-data update,
    // then refreshes the affected state.
    fun doAction(name: String, actionKey: String) {
        // Each call starts its own coroutine, so repeated taps run in parallel and their feedback
        // messages can overwrite one another.
        viewModelScope.launch {
            // While repository is null, every action is dropped without any feedback, including
            // the screen actions that never use it.
            val repo = repository ?: return@launch
            // Every key shows this pending message first, even keys that fall through to the
            // "coming soon" branch.
            setFeedback("⏳ $actionKey $name...")

            when (actionKey) {
                // ===== SIMPLE AGENT CONTROLS =====
                "start", "stop", "restart" -> {
                    repo.agentAction(name, actionKey)
                        .onSuccess { result ->
                            if (result.success) setFeedback("✅ $name $actionKey")
                            else setFeedback("❌ ${result.error}")
                        }
                        .onFailure { setFeedback("❌ ${it.message}") }
                    // The agent list is refetched after this pause whether the action succeeded,
                    // reported an error or threw. The pause is 1000 ms here, 500 ms for delete and
                    // the WhatsApp and Telegram start/stop actions, and 750 ms for a Telegram
                    // restart.
                    delay(1000)
                    fetchAgents()
                }

                "delete-agent" -> {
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
                    repo.qrCode(name).onSuccess { result ->
                        if (result.success) {
                            setFeedback("✅ Restarting to generate QR...")
                            // This wait runs only on success, and only then is the QR code
                            // requested. A failure ends with the error message and no later fetch.
                            delay(2000)
                            getQrCode(name)
                        } else setFeedback("❌ ${result.error}")
                    }.onFailure { setFeedback("❌ ${it.message}") }
                }

                // ===== REMOTE CONTROL =====
                "whatsapp-start" -> {
                    repo.whatsappStart(name)
                        .onSuccess { result ->
                            if (result.success) setFeedback("✅ WhatsApp started")
                            else setFeedback("❌ ${result.error}")
                        }.onFailure { setFeedback("❌ ${it.message}") }
                    delay(500)
                    // The channel status is refreshed before the agent list, and both refreshes
                    // run even when the start call failed.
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
}
