package com.melbetor.angels.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melbetor.angels.data.AgentRepository
import com.melbetor.angels.data.ChatMessage
import com.melbetor.angels.data.ChatSessionsResponse
import com.melbetor.angels.data.TelegramRequest
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AgentViewModel(application: Application) : AndroidViewModel(application) {
    // ── In-chat AI ─────────────────────────────────────────────────────
    internal var chatMessageIdCounter = 0L


    private var repository: AgentRepository? = null

    // ── Screen data: fetched for current screen ────────────────────────
    private val _screenData = MutableStateFlow<Map<String, Any>>(emptyMap())

    // ── In-chat AI ─────────────────────────────────────────────────────
    internal val _chatMessages = MutableStateFlow<List<ChatMessage>>(emptyList())
    internal val _chatSessionId = MutableStateFlow<String?>(null)
    /** Last chat session ID per agent name */
    internal val _lastChatSessions = mutableMapOf<String, String>()

    /** Save Telegram bot token. Clears screenData on success.
     *  On failure, reports the error through the feedback message. */
    fun saveTelegramToken(name: String, botToken: String) {
        viewModelScope.launch {
            setFeedback("⏳ Connecting Telegram...")
            val repo = repository ?: return@launch
            repo.putTelegram(name, TelegramRequest(botToken))
                .onSuccess { r ->
                    if (r.success == true) {
                        setFeedback("✅ Telegram connected")
                        _screenData.value = emptyMap()
                    } else {
                        // Falls back to a generic text when the bridge or its message is null.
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
        _screenData.value = emptyMap()
    }

    // ── In-chat AI ─────────────────────────────────────────────────────

    /** Start or resume a chat with an agent. Pass sessionId to load a specific session. */
    fun startChat(name: String, sessionId: String? = null) {
        if (sessionId != null) {
            // Explicit session requested
            loadChatSession(name, sessionId)
        } else {
            val existingSessionId = _lastChatSessions[name]
            // A remembered session is resumed only when messages are already in memory; otherwise
            // it is reloaded from the repository.
            if (existingSessionId != null && _chatMessages.value.isNotEmpty()) {
                // Resume existing, active session
                _screenData.value = mapOf("type" to "chat", "name" to name)
            } else if (existingSessionId != null) {
                // Reload the last known session
                loadChatSession(name, existingSessionId)
            } else {
                // No known session — fetch sessions to find the most recent one
                _screenData.value = mapOf("type" to "chat", "name" to name)
                viewModelScope.launch {
                    val repo = repository ?: return@launch
                    repo.getChatSessions(name)
                        .onSuccess { response ->
                            val data = response
                            val sessions = data.sessions
                            if (sessions.isNotEmpty()) {
                                // The first session in the response is taken as the most recent
                                // and remembered for later calls.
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
            repo.getChatSessions(name)
                .onSuccess { response ->
                    _screenData.value = mapOf(
                        "type" to "chat-sessions",
                        "name" to name,
                        "data" to withLastMessagePreviews(name, response)
                    )
                    // Clears the loading message only after the session list is on screen.
                    setFeedback(null)
                }
                .onFailure { e ->
                    setFeedback("❌ ${e.message}")
                }
        }
    }

    private suspend fun withLastMessagePreviews(
        name: String,
        response: ChatSessionsResponse
    ): ChatSessionsResponse {
        val repo = repository ?: return response
        // Preview fetches run concurrently, and awaitAll returns them in the original session
        // order.
        return coroutineScope {
            val sessions = response.sessions.map { session ->
                async {
                    // Attach the last message of each session as its preview
                    val last = repo.getChatSession(name, session.id).getOrNull()
                        ?.session?.messages?.lastOrNull()
                    // Sessions with no messages or a failed fetch keep their entry unchanged.
                    if (last != null) session.copy(lastMessage = last.content) else session
                }
            }.awaitAll()
            response.copy(sessions = sessions)
        }
    }

    /** Load a previous chat session into the current chat view. */
    fun loadChatSession(name: String, sessionId: String) {
        viewModelScope.launch {
            setFeedback("⏳ Loading session...")
            val repo = repository ?: return@launch
            repo.getChatSession(name, sessionId)
                .onSuccess { response ->
                    val data = response
                    val session = data.session
                    if (session != null) {
                        chatMessageIdCounter = 0L
                        // Ids are the message positions in the session, starting at 0.
                        val msgs = session.messages.mapIndexed { i, m ->
                            ChatMessage(i.toLong(), m.role, m.content)
                        }
                        _chatMessages.value = msgs
                        // Set to the loaded count so the next message id follows the loaded ones,
                        // e.g. 5 loaded messages get ids 0–4 and the next id is 5.
                        chatMessageIdCounter = msgs.size.toLong()
                        _chatSessionId.value = sessionId
                    }
                    setFeedback(null)
                    // The chat screen is shown even when the response carries no session; the
                    // earlier messages and session id then stay as they were.
                    _screenData.value = mapOf("type" to "chat", "name" to name)
                }
                .onFailure { e ->
                    setFeedback("❌ ${e.message}")
                }
        }
    }

}
