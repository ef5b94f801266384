package com.melbetor.angels.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melbetor.angels.data.AgentRepository
import com.melbetor.angels.data.CreateAgentRequest
import com.melbetor.angels.data.CreateChannels
import com.melbetor.angels.data.QrCodeResponse
import com.melbetor.angels.data.QueueEnqueueRequest
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AgentViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * While this is null every call below does nothing after its "⏳" message, and that message
     * stays shown.
     */
    private var repository: AgentRepository? = null
    private val _screenData = MutableStateFlow<Map<String, Any?>>(emptyMap())

    fun enqueueTask(name: String, req: QueueEnqueueRequest) {
        viewModelScope.launch {
            setFeedback("⏳ Enqueuing task...")
            repository?.enqueueTask(name, req)
                ?.onSuccess { r ->
                    setFeedback(if (r.success) "✅ Task enqueued" else "❌ ${r.error}")
                }
                ?.onFailure { e ->
                    setFeedback("❌ ${e.message}")
                }
            // The queue is reloaded whatever the outcome, including when the call fails.
            fetchQueue(name)
        }
    }

    fun cancelTask(name: String, id: Int) {
        viewModelScope.launch {
            setFeedback("⏳ Cancelling task...")
            repository?.cancelTask(name, id)
                ?.onSuccess { r ->
                    setFeedback(if (r.success) "✅ Task cancelled" else "❌ ${r.error}")
                }
                ?.onFailure { e ->
                    setFeedback("❌ ${e.message}")
                }
            fetchQueue(name)
        }
    }

    fun removeAgent(name: String) {
        viewModelScope.launch {
            setFeedback("⏳ Removing angel $name...")
            repository?.deleteAgent(name)
                ?.onFailure { e ->
                    setFeedback("❌ ${e.message}")
                }
                ?.onSuccess { r ->
                    if (r.success) {
                        setFeedback("✅ Angel $name removed")
                    } else {
                        setFeedback("❌ ${r.error}")
                    }
                    // Runs whenever the call itself succeeds, even if the server reports an error,
                    // so the list always reloads after a reply.
                    delay(500)
                    fetchAgents()
                }
        }
    }

    fun createAgent(name: String, importFrom: String? = null, importSkills: Boolean = false, whatsapp: Boolean = false, telegram: Boolean = false, telegramToken: String = "") {
        viewModelScope.launch {
            setFeedback("⏳ Creating angel $name...")
            // The token is trimmed and sent only when Telegram is enabled; otherwise it is always
            // blank.
            val channels = CreateChannels(whatsapp = whatsapp, telegram = telegram, telegramToken = if (telegram) telegramToken.trim() else "")
            repository?.createAgent(CreateAgentRequest(name, "base", "en", importFrom, importSkills, channels))
                ?.onFailure { e ->
                    setFeedback("❌ ${e.message}")
                }
                ?.onSuccess { r ->
                    if (r.success) {
                        setFeedback("✅ Angel $name created")
                        // Unlike removal, the list reloads only when the server reports success.
                        delay(500)
                        fetchAgents()
                    } else {
                        setFeedback("❌ ${r.error}")
                    }
                }
        }
    }

    fun getQrCode(name: String) {
        viewModelScope.launch {
            setFeedback("⏳ Waiting for QR code...")
            var attempts = 0
            val maxAttempts = 20
            var lastData: QrCodeResponse? = null
            // Poll until a QR code is available or the attempts run out
            while (attempts < maxAttempts && lastData == null) {
                val result = repository?.getQrCode(name)
                val r = result?.getOrNull()
                if (r?.qrCode != null) {
                    lastData = r
                    break
                }
                attempts++
                delay(3000)
            }
            if (lastData != null) {
                _screenData.value = mapOf("type" to "qrcode", "name" to name, "data" to lastData)
                // Clears the waiting message once the QR code is on screen.
                setFeedback(null)
            } else {
                setFeedback("⏱ QR code not generated yet. Try again later.")
                // One last request after the timeout shows whatever comes back, even a reply whose
                // qrCode is still null.
                repository?.getQrCode(name)?.onSuccess { r ->
                    _screenData.value = mapOf("type" to "qrcode", "name" to name, "data" to r)
                }
            }
        }
    }
}
