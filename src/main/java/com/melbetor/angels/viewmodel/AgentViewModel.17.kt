package com.melbetor.angels.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melbetor.angels.data.AgentRepository
import com.melbetor.angels.data.RecreateAllResponse
import com.melbetor.angels.data.RecreateContainerResponse
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

// This file shows part of the AgentViewModel class: the helper that polls an image build
// and the actions that recreate agent containers, reporting progress through feedback.
// Members used here but declared elsewhere in the class:
//   suspend fun fetchAgents()
//   fun setFeedback(message: String)
class AgentViewModel(application: Application) : AndroidViewModel(application) {

    private var repository: AgentRepository? = null
    private val _screenData = MutableStateFlow<Map<String, Any?>>(emptyMap())

    /**
     * Polls every 2 s for at most 120 attempts, about 4 minutes; a failed or skipped check still
     * uses up an attempt.
     */
    private fun pollBuildStatus(name: String) {
        viewModelScope.launch {
            var attempts = 0
            val maxAttempts = 120
            while (attempts < maxAttempts) {
                // The delay comes first, so the first status check happens 2 s after polling
                // starts.
                delay(2000)
                // Without a repository this attempt is skipped.
                repository?.imageBuildStatus(name)?.onSuccess { status ->
                    _screenData.value =
                        mapOf(
                            "type" to "hermes-update",
                            "name" to name,
                            "data" to null,
                            "buildStatus" to status,
                        )
                    if (!status.running) {
                        setFeedback(
                            if (status.ok == true) "✅ Image rebuilt" else "❌ Image build failed"
                        )
                        // onSuccess is inline, so this return ends the whole polling coroutine,
                        // not just the lambda.
                        return@launch
                    }
                }
                attempts++
            }
        }
    }

    fun recreateAgentContainer(name: String) {
        viewModelScope.launch {
            setFeedback("⏳ Recreating container...")
            val repository = repository ?: return@launch
            repository.recreateContainer(name).onSuccess { resp: RecreateContainerResponse ->
                setFeedback(if (resp.success) "✅ Container recreated" else "❌ ${resp.error.ifBlank { "Recreate failed" }}")
                // The list is refreshed only after a successful recreate.
                if (resp.success) {
                    delay(1500)
                    fetchAgents()
                }
            }.onFailure { setFeedback("❌ ${it.message}") }
        }
    }

    fun recreateAllAgentContainers(name: String) {
        viewModelScope.launch {
            setFeedback("⏳ Recreating all containers...")
            val repository = repository ?: return@launch
            repository.recreateAllContainers(name).onSuccess { resp: RecreateAllResponse ->
                val succeeded = resp.results.values.count { it }
                val total = resp.results.size
                setFeedback(
                    if (resp.success) "✅ $succeeded/$total containers recreated"
                    else "⚠️ $succeeded/$total recreated, some failed",
                )
                // Unlike the single-container action, this refreshes the list even when some
                // recreations failed.
                delay(1500)
                fetchAgents()
            }.onFailure { setFeedback("❌ ${it.message}") }
        }
    }
}
