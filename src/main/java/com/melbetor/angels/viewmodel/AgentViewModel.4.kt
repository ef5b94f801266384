package com.melbetor.angels.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melbetor.angels.data.AgentRepository
import com.melbetor.angels.data.ChatMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AgentViewModel(application: Application) : AndroidViewModel(application) {
    private var repository: AgentRepository? = null
    private val _screenData = MutableStateFlow<Map<String, Any>>(emptyMap())
    private val _whatsappSessionMessages = MutableStateFlow<List<ChatMessage>>(emptyList())
    private val _whatsappSessionSending = MutableStateFlow(false)

    private suspend fun fetchLogs(name: String) {
        // Without a repository this returns silently, with no feedback.
        val repo = repository ?: return
        val result = repo.getLogs(name, 100)
        result.onSuccess { output ->
            _screenData.value = mapOf("type" to "logs", "name" to name, "data" to output as Any)
        }
        result.onFailure { setFeedback("❌ ${it.message}") }
    }

    private suspend fun fetchFeed(name: String) {
        val repo = repository ?: return
        val result = repo.getFeed(name)
        result.onSuccess { output ->
            _screenData.value = mapOf("type" to "feed", "name" to name, "data" to output as Any)
        }
        result.onFailure { setFeedback("❌ ${it.message}") }
    }

    private suspend fun fetchSessions(name: String) {
        val repo = repository ?: return
        val result = repo.getSessions(name)
        result.onSuccess { output ->
            _screenData.value = mapOf("type" to "sessions", "name" to name, "data" to output as Any)
        }
        result.onFailure { setFeedback("❌ ${it.message}") }
    }

    fun fetchSessionContent(name: String, file: String) {
        viewModelScope.launch {
            setFeedback("⏳ Loading $file...")
            val repo = repository ?: return@launch
            repo.getSessionContent(name, file)
                .onSuccess { data ->
                    _whatsappSessionMessages.value = data.messages.mapIndexed { index, message ->
                        ChatMessage(index.toLong(), message.role, message.content)
                    }
                    _screenData.value = mapOf("type" to "session-content", "name" to name, "data" to data as Any)
                    setFeedback(null)
                }
                .onFailure { setFeedback("❌ ${it.message}") }
        }
    }

    fun openWhatsAppSessionChat(name: String, file: String) {
        viewModelScope.launch {
            // Empties the list first, so the previous file's messages aren't shown while this one
            // loads.
            _whatsappSessionMessages.value = emptyList()
            setFeedback("⏳ Opening WhatsApp chat...")
            val repo = repository ?: return@launch
            repo.getSessionContent(name, file)
                .onSuccess { data ->
                    _whatsappSessionMessages.value = data.messages.mapIndexed { index, message ->
                        ChatMessage(index.toLong(), message.role, message.content)
                    }
                    // This carries the same data as "session-content"; the "type" key decides how
                    // the screen presents it.
                    _screenData.value = mapOf("type" to "whatsapp-session-chat", "name" to name, "data" to data as Any)
                    setFeedback(null)
                }
                .onFailure { setFeedback("❌ ${it.message}") }
        }
    }

    fun sendWhatsAppSessionMessage(name: String, file: String, message: String) {
        // Blank text is dropped, and so is any send while an earlier one is still in flight. The
        // flag is only set inside the coroutine below, so this check sees only sends that have
        // already started.
        if (message.isBlank() || _whatsappSessionSending.value) return
        viewModelScope.launch {
            // The user's message is shown before the network call. Its id is the current list
            // size, so ids stay 0..n-1 while the list only grows: with three messages, the new one
            // gets id 3.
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
                        // A reply with success false is shown as an assistant bubble in the chat,
                        // not in the feedback line. A blank or null error falls back to the
                        // default text.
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
            // Runs after both outcomes, so the guard at the top accepts the next message.
            _whatsappSessionSending.value = false
        }
    }

}
