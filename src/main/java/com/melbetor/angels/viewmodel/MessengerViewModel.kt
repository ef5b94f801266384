/*
 * Holds the messenger screens' state as StateFlows filled from a repository that is built lazily
 * for the first configured server. startPolling reloads accounts and chats every five seconds.
 * openChat starts a second loop that reloads the open chat's messages and secretary status every
 * three seconds, and closeChat or stopPolling cancels that loop. Account and chat actions run in
 * viewModelScope, write failure messages to feedback, then refresh the list they affect. With no
 * server configured, repo() yields null, so actions either do nothing or report failure through
 * their callbacks.
 */
package com.melbetor.angels.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melbetor.angels.data.AgentRepository
import com.melbetor.angels.data.MessengerAccount
import com.melbetor.angels.data.MessengerChat
import com.melbetor.angels.data.MessengerLoginRequest
import com.melbetor.angels.data.MessengerLoginResponse
import com.melbetor.angels.data.MessengerMessage
import com.melbetor.angels.data.MessengerPairingResponse
import com.melbetor.angels.data.SecretaryStatusResponse
import com.melbetor.angels.data.Settings
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Live state for the messenger screens. */
class MessengerViewModel(application: Application) : AndroidViewModel(application) {
    private val settings = Settings(application)
    /**
     * Cached by repo() and stays null until a server exists and repo() is called.
     */
    private var repository: AgentRepository? = null

    private val _accounts = MutableStateFlow<List<MessengerAccount>>(emptyList())
    val accounts: StateFlow<List<MessengerAccount>> = _accounts.asStateFlow()
    private val _chats = MutableStateFlow<List<MessengerChat>>(emptyList())
    val chats: StateFlow<List<MessengerChat>> = _chats.asStateFlow()
    internal val _messages = MutableStateFlow<List<MessengerMessage>>(emptyList())
    val messages: StateFlow<List<MessengerMessage>> = _messages.asStateFlow()
    private val _selectedAccountId = MutableStateFlow<String?>(null)
    val selectedAccountId: StateFlow<String?> = _selectedAccountId.asStateFlow()
    private val _openChat = MutableStateFlow<MessengerChat?>(null)
    val openChat: StateFlow<MessengerChat?> = _openChat.asStateFlow()
    private val _secretaryStatus = MutableStateFlow<SecretaryStatusResponse?>(null)
    val secretaryStatus: StateFlow<SecretaryStatusResponse?> = _secretaryStatus.asStateFlow()

    /** Feedback message surfaced by messenger actions. */
    internal val _feedback = MutableStateFlow<String?>(null)
    val feedback: StateFlow<String?> = _feedback.asStateFlow()
    /**
     * Starts true and becomes false after the first polling pass, whether or not the fetches
     * succeeded.
     */
    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()
    /**
     * Read by refreshChats both as the filter and to discard stale answers, and changed only
     * through setSearch.
     */
    var searchQuery = ""
        private set

    /**
     * pollJob runs the five-second account and chat loop, and messagesJob runs the three-second
     * loop for the open chat.
     */
    private var pollJob: Job? = null
    private var messagesJob: Job? = null

    /** Lazily creates and caches the repository for the first configured server. */
    private fun repo(): AgentRepository? {
        val existing = repository
        if (existing != null) return existing
        // Only the first server is used, and an empty list caches nothing, so a later call tries
        // again once a server is added.
        val s = settings.servers.firstOrNull() ?: return null
        // Trailing slashes are trimmed and exactly one is appended, so a URL ending in "//" or in
        // no slash both end in a single "/".
        return AgentRepository(s.url.trimEnd('/') + "/", s.apiKey).also { repository = it }
    }

    fun setFeedback(message: String?) { _feedback.value = message }

    fun startPolling() {
        // A call while the loop is still active is ignored, so at most one poll loop runs.
        if (pollJob?.isActive == true) return
        pollJob = viewModelScope.launch {
            while (isActive) {
                refreshAccounts()
                refreshChats()
                _loading.value = false
                delay(5_000)
            }
        }
    }

    fun stopPolling() {
        // Also stops the message loop, so no chat keeps being polled after polling stops.
        pollJob?.cancel(); pollJob = null
        stopMessagePolling()
    }

    suspend fun refreshAccounts() {
        // A failed or unsuccessful response leaves the previous account list unchanged.
        repo()?.getMessengerAccounts()?.onSuccess { if (it.success) _accounts.value = it.accounts }
    }

    suspend fun refreshChats() {
        val r = repo() ?: return
        // A blank query is sent as null so whitespace does not act as a filter. An answer for a
        // query changed in the meantime is dropped, so it can't overwrite a newer one.
        val query = searchQuery
        r.getMessengerChats(_selectedAccountId.value, query.ifBlank { null }, 150)
            .onSuccess { if (it.success && query == searchQuery) _chats.value = it.chats }
    }

    /**
     * Each call launches its own refresh, and an earlier refresh whose query has since changed is
     * discarded in refreshChats.
     */
    fun setSearch(query: String) { searchQuery = query; viewModelScope.launch { refreshChats() } }

    fun selectAccount(accountId: String?) {
        // Selecting the account that is already selected clears the selection: selecting "a" twice
        // leaves null.
        _selectedAccountId.value = if (_selectedAccountId.value == accountId) null else accountId
        viewModelScope.launch { refreshChats() }
    }

    fun openChat(chat: MessengerChat) {
        _openChat.value = chat
        // Cleared first so messages from the previously opened chat are not shown while this one
        // loads.
        _messages.value = emptyList()
        startMessagePolling(chat.id)
        // The chat is marked read only when it has unread messages, and chats are then reloaded so
        // the unread count updates.
        if (chat.unreadCount > 0) {
            viewModelScope.launch {
                repo()?.markMessengerChatRead(chat.id)
                refreshChats()
            }
        }
    }
    fun closeChat() { _openChat.value = null; stopMessagePolling() }

    private fun startMessagePolling(chatId: String) {
        // The previous loop is cancelled so only the latest chat is polled, and the status is
        // reset so the old chat's status is not shown.
        messagesJob?.cancel()
        _secretaryStatus.value = null
        messagesJob = viewModelScope.launch {
            while (isActive) {
                repo()?.getMessengerMessages(chatId, limit = 150)
                    ?.onSuccess { if (it.success) _messages.value = it.messages }
                repo()?.getSecretaryStatus(chatId)?.onSuccess {
                    // Show the secretary status only while it is successful and not idle.
                    _secretaryStatus.value = if (it.success && it.state != "idle") it else null
                }
                delay(3_000)
            }
        }
    }
    private fun stopMessagePolling() {
        messagesJob?.cancel(); messagesJob = null; _secretaryStatus.value = null
    }

    fun sendMessage(chatId: String, text: String, onDone: (Boolean) -> Unit = {}) {
        // With no server, onDone(false) runs at once on the caller's thread and nothing is
        // launched.
        val r = repo() ?: return onDone(false)
        viewModelScope.launch {
            sendMessageAndReport(r, chatId, text, onDone)
            // Reloaded at once, even after a failed send, instead of waiting up to three seconds
            // for the next poll; only while this chat is still the open one.
            r.getMessengerMessages(chatId, limit = 150)
                .onSuccess { if (it.success && _openChat.value?.id == chatId) _messages.value = it.messages }
        }
    }

    fun retryMessage(messageId: String) {
        val r = repo() ?: return
        viewModelScope.launch {
            // Only failures are reported; a retried message appears through the next message poll.
            r.retryMessengerMessage(messageId).onFailure { _feedback.value = it.message }
        }
    }

    fun createAccount(provider: String, label: String, onCreated: (MessengerAccount?) -> Unit) {
        val r = repo() ?: return onCreated(null)
        viewModelScope.launch {
            val result = r.createMessengerAccount(provider, label)
            result.onFailure { _feedback.value = it.message }
            // Accounts are reloaded whether creation failed or not, and only then does onCreated
            // receive the new account or null.
            refreshAccounts()
            onCreated(result.getOrNull()?.account)
        }
    }

    fun startAccount(id: String) {
        viewModelScope.launch {
            repo()?.startMessengerAccount(id)?.onFailure { _feedback.value = it.message }
            refreshAccounts()
        }
    }
    fun stopAccount(id: String) {
        viewModelScope.launch {
            repo()?.stopMessengerAccount(id)?.onFailure { _feedback.value = it.message }
            refreshAccounts()
        }
    }
    fun restartAccount(id: String) {
        viewModelScope.launch {
            // The stop result is ignored and only a start failure is reported, so the restart goes
            // on even if stopping fails.
            repo()?.stopMessengerAccount(id)
            repo()?.startMessengerAccount(id)?.onFailure { _feedback.value = it.message }
            refreshAccounts()
        }
    }

    fun deleteAccount(id: String, onDone: (Boolean) -> Unit) {
        val r = repo() ?: return onDone(false)
        viewModelScope.launch {
            val result = r.deleteMessengerAccount(id)
            result.onFailure { _feedback.value = it.message }
            refreshAccounts()
            // onDone gets true only when the delete succeeded, after the account list has been
            // reloaded.
            onDone(result.isSuccess)
        }
    }

    /**
     * Failures return null without setting feedback.
     */
    suspend fun fetchPairing(id: String): MessengerPairingResponse? =
        repo()?.getMessengerPairing(id)?.getOrNull()

    /**
     * The feedback text falls back to "Login failed" when the exception has no message, and
     * accounts are refreshed whether the login succeeded or failed.
     */
    suspend fun login(id: String, request: MessengerLoginRequest): MessengerLoginResponse? =
        repo()?.loginMessengerAccount(id, request)
            ?.onFailure { _feedback.value = it.message ?: "Login failed" }?.getOrNull()
            .also { refreshAccounts() }

    fun createLocalChat(accountId: String, title: String, onCreated: (MessengerChat?) -> Unit) {
        val r = repo() ?: return onCreated(null)
        viewModelScope.launch {
            val result = r.createMessengerLocalChat(accountId, title)
            result.onFailure { _feedback.value = it.message }
            // Chats are reloaded with the current account selection and search, so the new chat
            // appears in the list only if it matches them.
            refreshChats()
            onCreated(result.getOrNull()?.chat)
        }
    }

    override fun onCleared() {
        // Cancels both polling loops before the scope is torn down.
        stopPolling()
        super.onCleared()
    }
}
