package com.melbetor.angels.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.melbetor.angels.data.AgentRepository
import kotlinx.coroutines.flow.MutableStateFlow

// Suspending fetch helpers that load one kind of agent data from the repository
// and push the result, or the error message, to the screen state.
class AgentViewModel(application: Application) : AndroidViewModel(application) {

    private var repository: AgentRepository? = null


    /**
     * Each success replaces the whole map, so the last fetch to succeed wins. A failure keeps the
     * previous data and only sets feedback, where a null message shows as "null".
     */
    private val _screenData = MutableStateFlow<Map<String, Any>>(emptyMap())

    private suspend fun fetchPermissions(name: String) {
        // Without a repository this returns silently, leaving the screen state and feedback
        // unchanged.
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
        // Personas are fetched without the name. The name is still stored so the screen keeps
        // track of which agent it belongs to.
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

    private suspend fun fetchForwardConfig(name: String) {
        val repo = repository ?: return
        repo.getForwardConfig(name).onSuccess {
            // Forward config is published under type "social", so the screen shows it wherever it
            // handles that type.
            _screenData.value = mapOf("type" to "social", "name" to name, "data" to it)
        }.onFailure { setFeedback("❌ ${it.message}") }
    }

    private suspend fun fetchTelegram(name: String) {
        val repo = repository ?: return
        repo.getTelegram(name).onSuccess {
            _screenData.value = mapOf("type" to "telegram", "name" to name, "data" to it)
        }.onFailure { setFeedback("❌ ${it.message}") }
    }
}
