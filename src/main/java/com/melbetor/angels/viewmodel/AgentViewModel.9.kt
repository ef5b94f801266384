package com.melbetor.angels.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melbetor.angels.data.AgentRepository
import com.melbetor.angels.data.ModelRequest
import com.melbetor.angels.data.WhatsAppCloudRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Each save runs in viewModelScope, so it is cancelled when this ViewModel is cleared.
 */
class AgentViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Null until assigned; while null, every save below sends no request.
     */
    private var repository: AgentRepository? = null

    private val _screenData = MutableStateFlow<Map<String, Any>>(emptyMap())
    // ===== Agent-config save actions =====

    fun saveContent(name: String, subtype: String, content: String) {
        viewModelScope.launch {
            setFeedback("⏳ Saving $subtype...")
            // An unknown subtype gives null, so nothing is saved, the "Saving" feedback stays up
            // and screen data is kept.
            val result = when (subtype) {
                "env" -> repository?.putEnv(name, content)
                "soul" -> repository?.putSoul(name, content)
                else -> null
            }
            // Screen data is cleared whenever the call returns a result, even one whose success
            // flag is false, but is left in place when the call throws.
            result?.onSuccess { r ->
                setFeedback(if (r.success) "✅ $subtype saved" else "❌ ${r.error}")
                _screenData.value = emptyMap()
            }?.onFailure { e ->
                setFeedback("❌ ${e.message}")
            }
        }
    }

    fun saveAllowlist(name: String, numbers: String) {
        viewModelScope.launch {
            setFeedback("⏳ Saving allowlist...")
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
            // Screen data is cleared here even when the repository is null or the save failed.
            _screenData.value = emptyMap()
            // Refresh the agent list after a short pause
            kotlinx.coroutines.delay(1000)
            // The refetch runs after 1000 ms whatever the save outcome, including when there is no
            // repository.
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
}
