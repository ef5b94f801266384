package com.melbetor.angels.viewmodel

import android.app.Application
import android.util.Base64
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melbetor.angels.data.AgentRepository
import com.melbetor.angels.data.ChatMessage
import com.melbetor.angels.data.ConverseRequest
import com.melbetor.angels.data.PendingFile
import com.melbetor.angels.data.WorkspaceItem
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class AgentViewModel(application: Application) : AndroidViewModel(application) {

    // ── Repository ───────────────────────────────────────────────────────
    private var repository: AgentRepository? = null

    // ── Chat state ──
    // Chat session management
    private val _chatMessages = MutableStateFlow<List<ChatMessage>>(emptyList())
    private val _chatSessionId = MutableStateFlow<String?>(null)
    private val _chatLoading = MutableStateFlow(false)
    /**
     * Incremented for every appended message, so ids stay unique within this ViewModel. That lets
     * the placeholder be found and removed by id.
     */
    private var chatMessageIdCounter = 0L
    // Map of agent name → last chat session ID
    private val _lastChatSessions = mutableMapOf<String, String>()

    private val _chatLiveSteps = MutableStateFlow<List<String>>(emptyList())
    private val _chatReceipt = MutableStateFlow<String?>(null)

    // ── Chat operations ──────────────────────────────────────────────────

    /**
     * Send a chat message to an agent. Streams the assistant's reply and
     * falls back to a one-shot converse plus a `seen` receipt if the
     * stream fails. Slash commands are handled locally.
     */
    fun sendChatMessage(name: String, message: String) {
        if (message.isBlank() || _chatLoading.value) return

        viewModelScope.launch {
            // Add user message to chat
            _chatMessages.value = _chatMessages.value + ChatMessage(
                id = chatMessageIdCounter++,
                role = "user",
                text = message
            )
            _chatLoading.value = true
            _chatLiveSteps.value = emptyList()
            _chatReceipt.value = null

            // The user message was already appended above, so it stays visible even when there is
            // no repository.
            val repo = repository ?: run {
                setFeedback("❌ Not connected")
                _chatLoading.value = false
                return@launch
            }

            // Handle slash commands locally
            if (message.startsWith("/")) {
                // Slash commands never reach the stream, and no "thinking" placeholder is added
                // for them.
                val response = handleSlashCommand(repo, name, message)
                _chatMessages.value = _chatMessages.value + ChatMessage(
                    id = chatMessageIdCounter++,
                    role = "assistant",
                    text = response
                )
                _chatLoading.value = false
                return@launch
            }

            // Lightweight status card: only "thinking" vs "seen".
            val assistantMsgId = chatMessageIdCounter++
            _chatMessages.value = _chatMessages.value + ChatMessage(
                id = assistantMsgId,
                role = "assistant",
                text = "thinking"
            )

            // Mutable flag shared with the event callback. It records whether a reply or error has
            // already replaced the "thinking" placeholder, so a later error event adds nothing.
            val gotReply = Ref.BooleanRef()

            val sessionId = _chatSessionId.value
            // Start the stream response extraction
            val accumulatedResponse = Ref.ObjectRef<String>()
            accumulatedResponse.element = ""
            val onEvent: (AgentRepository.ConverseStreamEvent) -> Unit = { event: AgentRepository.ConverseStreamEvent ->
                when (event.event) {
                    "receipt" -> _chatReceipt.value = event.data["status"] ?: "seen"
                    "reply" -> {
                        _chatReceipt.value = null
                        gotReply.element = true
                        val text: String = event.data["response"] ?: ""
                        accumulatedResponse.element = ""
                        // Drops the placeholder by its saved id and appends the reply under a
                        // fresh id, so the reply always lands at the end of the list.
                        _chatMessages.value =
                            _chatMessages.value.filter { msg: ChatMessage -> msg.id != assistantMsgId } +
                                    ChatMessage(id = chatMessageIdCounter++, role = "assistant", text = text)
                        fireChatNotification(name, text)
                    }

                    "push" -> {
                        val text: String = event.data.get("message") ?: ""
                        // An agent push arrived on this open chat stream —
                        // append it as a new assistant message and notify.
                        _chatMessages.value = _chatMessages.value + ChatMessage(
                            id = chatMessageIdCounter++,
                            role = "assistant",
                            text = text
                        )
                        fireChatNotification(name, text)
                    }

                    "status" -> {
                        val liveStatus: Any? = event.data.get("trace")
                        if (liveStatus is String) {
                            // Strips leading and trailing spaces and control characters. A blank
                            // trace keeps the previous receipt text.
                            val trimmed: String = liveStatus.trim { it <= ' ' }
                            if (trimmed.isNotEmpty()) _chatReceipt.value = trimmed
                        }
                    }

                    "error" -> {
                        _chatReceipt.value = null
                        // Only the first failure replaces the placeholder. Once a reply has
                        // arrived, stream errors leave the chat untouched.
                        if (!gotReply.element) {
                            _chatMessages.value =
                                _chatMessages.value.filter { msg: ChatMessage -> msg.id != assistantMsgId } +
                                        ChatMessage(
                                            id = chatMessageIdCounter++,
                                            role = "assistant",
                                            text = "❌ " + (event.data.get("error") as String?)
                                        )
                            gotReply.element = true
                        }
                    }

                    "done" -> _chatLoading.value = false
                }
            }

            // The callback runs for each event while this suspends. A successful result means the
            // stream was handled, so only the cleanup below runs and no one-shot request is made.
            val streamResult = repo.converseStream(name, message, sessionId, onEvent)
            val gotConnection = streamResult.exceptionOrNull() == null
            if (gotConnection) {
                _chatLoading.value = false
                _chatLiveSteps.value = emptyList()
                _chatReceipt.value = null
                return@launch
            }

            // The stream failed, so the placeholder is removed before the one-shot fallback adds
            // its own reply.
            _chatMessages.value =
                _chatMessages.value.filter { msg: ChatMessage -> msg.id != assistantMsgId }

            _chatReceipt.value = "seen"
            val requestBody = ConverseRequest(message = message, sessionId = sessionId)
            val result = repo.converse(name, requestBody)
            result.onSuccess { response ->
                val err = response.error
                if (err != null) {
                    _chatMessages.value = _chatMessages.value + ChatMessage(
                        id = chatMessageIdCounter++,
                        role = "assistant",
                        text = "⚠️ $err"
                    )
                } else {
                    // Update session ID for next turn
                    val newSessionId = response.sessionId
                    // Assigned even when null, which clears the session for the next turn. The
                    // per-agent map only takes non-null ids.
                    _chatSessionId.value = newSessionId
                    newSessionId?.let { id ->
                        _lastChatSessions[name] = id
                    }
                    // Intercept /melbetor-app commands — perform locally and replace response
                    val displayText = handleMelbetorAppCommands(getApplication<Application>(), response.response)
                    _chatMessages.value = _chatMessages.value + ChatMessage(
                        id = chatMessageIdCounter++,
                        role = "assistant",
                        text = displayText
                    )
                    fireChatNotification(name, displayText)
                }
            }
            result.onFailure { error ->
                _chatMessages.value = _chatMessages.value + ChatMessage(
                    id = chatMessageIdCounter++,
                    role = "assistant",
                    text = "❌ Connection error: ${error.message ?: "unknown"}"
                )
            }

            // Runs after either outcome of the fallback, so loading, live steps and the receipt
            // are always reset.
            _chatLoading.value = false
            _chatLiveSteps.value = emptyList()
            _chatReceipt.value = null
        }
    }

    /**
     * Read pending file bytes via ContentResolver, upload each to the agent's workspace,
     * then send the chat message with the uploaded workspace items as a [[media]] block.
     */
    fun uploadAndSendChatMessage(
        name: String,
        text: String,
        pendingFiles: List<PendingFile>,
        onUploading: (Boolean) -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        if (text.isBlank() && pendingFiles.isEmpty()) return

        viewModelScope.launch {
            val repo = repository ?: run {
                setFeedback("❌ Not connected")
                return@launch
            }

            onUploading(true)
            val uploadedFiles = mutableListOf<WorkspaceItem>()

            for (pf in pendingFiles) {
                // A null stream skips the file without calling onError. Only the byte read is
                // moved to the IO dispatcher.
                val stream = getApplication<Application>()
                    .contentResolver.openInputStream(pf.uri)
                val bytes = stream?.use { input ->
                    withContext(Dispatchers.IO) {
                        input.readBytes()
                    }
                }
                if (bytes != null) {
                    // NO_WRAP keeps the encoding on one line so the data URL has no line breaks,
                    // e.g. "data:image/png;base64,<payload>".
                    val base64 = Base64.encodeToString(
                        bytes,
                        Base64.NO_WRAP
                    )
                    val dataUrl = "data:${pf.mimeType};base64,$base64"
                    // Upload to workspace root (just filename, no subdirectory)
                    val uploadResult = repo.uploadWorkspaceFile(
                        itemPath = "",
                        name = pf.name,
                        content = dataUrl,
                        mimeType = pf.mimeType
                    )
                    uploadResult.onSuccess { resp ->
                        resp.item?.let { uploadedFiles.add(it) }
                    }
                    // A failed upload is reported and skipped, and the remaining files still
                    // upload.
                    uploadResult.onFailure { e ->
                        onError("Upload failed: ${pf.name} - ${e.message}")
                    }
                }
            }

            onUploading(false)

            // Build the final message including uploaded files as media blocks
            val finalMessage = if (uploadedFiles.isEmpty()) {
                text.trim()
            } else {
                buildMediaPrompt(text.trim(), uploadedFiles)
            }

            sendChatMessage(name, finalMessage)
        }
    }

    /** Build a media prompt: user text + [[media]] block with local /root paths. */
    private fun buildMediaPrompt(text: String, media: List<WorkspaceItem>): String {
        if (media.isEmpty()) return text
        val lines = mutableListOf<String>()
        // Blank text is omitted, so the prompt then starts with the empty separator line.
        if (text.isNotBlank()) lines.add(text)
        lines.add("")
        lines.add("[[media]]")
        media.forEach { item ->
            // Include an absolute local path so the agent can open the uploaded file
            // directly, in addition to the workspace-relative path.
            val localPath = "/root/melbetor/workspace/${item.path}"
            // Five pipe-separated fields. For example, name "a.png", path "a.png", type
            // "image/png" and size 2048 give
            // "a.png|a.png|image/png|2048|/root/melbetor/workspace/a.png".
            lines.add("${item.name}|${item.path}|${item.mimeType}|${item.size}|$localPath")
        }
        lines.add("[[/media]]")
        lines.add("")
        lines.add("The files above are saved locally at the path in the last column; open them from there to inspect the uploaded media.")
        return lines.joinToString("\n")
    }

}
