package com.melbetor.angels.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melbetor.angels.data.AgentRepository
import com.melbetor.angels.data.CronCreateRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AgentViewModel(application: Application) : AndroidViewModel(application) {

    private var repository: AgentRepository? = null

    /**
     * Holds one map with "type", "name" and "data" keys; null until a fetch succeeds, and a failed
     * fetch keeps the previous value.
     */
    private val _screenData = MutableStateFlow<Map<String, Any?>?>(null)

    // ─── Direct fetch ───

    private
    suspend fun fetchTelegramAllowlist(name: String) {
        // With no repository set, this returns without feedback or a screen update.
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
        viewModelScope.launch {
            setFeedback("⏳ Creating cron job...")
            // Without a repository, neither callback runs, so the progress message is not replaced
            // by an outcome here.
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
            // The action is appended to the messages as given: "start" yields "⏳ starting cron..."
            // and "✅ Cron started".
            setFeedback("⏳ ${action}ing cron...")
            repository?.controlCron(name, id, action)
                ?.onSuccess { r -> setFeedback(if (r.success) "✅ Cron ${action}ed" else "❌ ${r.error}") }
                ?.onFailure { e -> setFeedback("❌ ${e.message}") }
            fetchCrons(name)
        }
    }
}
