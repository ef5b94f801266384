package com.melbetor.angels.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melbetor.angels.data.AgentRepository
import com.melbetor.angels.data.ForwardResponse
import com.melbetor.angels.data.MediaRequest
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Each action shows a pending message first, then replaces it with a success or error message once
 * the repository call returns.
 */
class AgentViewModel(app: Application) : AndroidViewModel(app) {

    private var repository: AgentRepository? = null
    private val _screenData = MutableStateFlow<Map<String, Any>>(emptyMap())

    fun saveMedia(name: String, req: MediaRequest) {
        viewModelScope.launch {
            setFeedback("⏳ Saving media config...")
            // While repository is null the whole chain is skipped, so the pending message stays on
            // screen.
            repository?.putMedia(name, req)
                ?.onSuccess { r -> setFeedback(if (r.success) "✅ Media saved" else "❌ ${r.error}") }
                ?.onFailure { setFeedback("❌ ${it.message}") }
            // Cleared after the result is handled, whether it succeeded or failed.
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
                        // With forwarded=3, totalFound=5 and skipped=2 this shows "✅ 3/5 emails
                        // forwarded · 2 duplicate(s) skipped"; with skipped=0 there is no suffix.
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
            _screenData.value = emptyMap()
        }
    }

    fun deleteSessionFile(name: String, file: String) {
        viewModelScope.launch {
            setFeedback("⏳ Deleting session file...")
            repository?.deleteSessionFile(name, file)
                ?.onSuccess { r -> setFeedback(if(r.success) "✅ File deleted" else "❌ ${r.error}") }
                ?.onFailure { setFeedback("❌ ${it.message}") }
            // Reloads the session list even if the delete failed.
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
                        // The restart result is not checked; the agent list is reloaded 1.5 s
                        // after the restart call returns.
                        delay(500); repository?.agentAction(name, "restart"); delay(1500); fetchAgents()
                    } else setFeedback("❌ ${r.error}")
                }
                ?.onFailure { setFeedback("❌ ${it.message}") }
            _screenData.value = emptyMap()
        }
    }

}
