package com.melbetor.angels.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.melbetor.angels.data.AgentRepository
import kotlinx.coroutines.flow.MutableStateFlow

// Suspending fetch functions that load agent data from the repository and publish the results to the screen state.
class AgentViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * While this is null every fetch below does nothing: no request, no screen update and no
     * feedback.
     */
    private var repository: AgentRepository? = null
    /**
     * Each successful fetch replaces the whole map, so keys from the previous screen never linger;
     * "type" and "name" are set on every success.
     */
    private val _screenData = MutableStateFlow<Map<String, Any?>>(emptyMap())

    private suspend fun fetchCrons(name: String) {
        // On failure the screen data is left unchanged and only the error message is reported.
        repository?.getCrons(name)?.onSuccess { response ->
            _screenData.value = mapOf("type" to "crons", "name" to name, "data" to response)
        }?.onFailure { setFeedback("❌ ${it.message}") }
    }

    private suspend fun fetchQueue(name: String) {
        repository?.getQueue(name)?.onSuccess { response ->
            _screenData.value = mapOf("type" to "queue", "name" to name, "data" to response)
        }?.onFailure { setFeedback("❌ ${it.message}") }
    }

    private suspend fun fetchEnv(name: String) {
        // Env and soul share type "content"; only "subtype" tells them apart, so readers of
        // "content" must check it.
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

}
