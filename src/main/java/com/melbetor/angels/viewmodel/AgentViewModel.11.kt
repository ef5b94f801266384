package com.melbetor.angels.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melbetor.angels.data.AgentRepository
import com.melbetor.angels.data.CreatePersonaRequest
import com.melbetor.angels.data.EmailRequest
import com.melbetor.angels.data.ForwardConfigRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Holds the coroutine-driven actions that save persona, email, forwarding and Telegram
 * settings and run the social forwarding collection, then report the outcome through
 * the feedback message.
 */
class AgentViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * While this is null, every action below stops right after posting its "⏳" message, so that
     * message stays as the last feedback.
     */
    private var repository: AgentRepository? = null

    private val _screenData = MutableStateFlow<Map<String, Any>>(emptyMap())

    fun createPersona(name: String, description: String, instructions: String) {
        viewModelScope.launch {
            setFeedback("⏳ Creating persona preset...")
            // A null repository returns here without clearing the screen data, unlike the Telegram
            // actions.
            val repo = repository ?: return@launch
            repo.createPersona(CreatePersonaRequest(name, description, instructions))
                .onSuccess { r ->
                    if (r.success) {
                        setFeedback("✅ Persona preset created")
                        // Result.onSuccess is inline, so this return ends the whole coroutine:
                        // with no "name" string in the screen data, the persona list is not
                        // refetched.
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
            // The screen data is cleared only when the call returns a result; on failure it is
            // kept.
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

    fun runSocialForward(name: String) {
        viewModelScope.launch {
            setFeedback("⏳ Collecting social feed...")
            val repo = repository ?: return@launch
            repo.runForwardConfig(name)
                .onSuccess { r ->
                    val suffix = if (r.errors.isNotEmpty()) " · ${r.errors.size} error(s)" else ""
                    setFeedback(
                        if (r.success) "✅ ${r.added} new item(s), ${r.sent} sent$suffix"
                        else "❌ ${r.error.ifBlank { r.errors.firstOrNull() ?: "Social collection failed" }}"
                    )
                    // Runs whenever a response arrives, even when it reports failure.
                    fetchFeed(name)
                }
                .onFailure { setFeedback("❌ ${it.message}") }
        }
    }

    fun saveTelegramAllowlist(name: String, users: String) {
        viewModelScope.launch {
            setFeedback("⏳ Saving Telegram allowlist...")
            val repo = repository ?: run { _screenData.value = emptyMap(); return@launch }
            repo.putTelegramAllowlist(name, users)
                .onSuccess { r -> setFeedback(if (r.success) "✅ Telegram allowlist saved" else "❌ ${r.error}") }
                .onFailure { setFeedback("❌ ${it.message}") }
            // Runs after both success and failure, so the screen data is always emptied.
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
}
