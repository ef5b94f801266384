/*
 * Drives a coding session from the screen: sending a draft, loading providers and folders for the
 * folder picker, and folding event answers into screen state. sendPrompt reads every MutableState
 * once and hands sendDraft plain values plus setter lambdas. sendDraft returns the click action
 * instead of running it, so sendPrompt invokes it straight away. Before a project folder exists,
 * Send only opens the picker, seeded by loadProviders (which answers the home folder) and then
 * browseFolder. Afterwards sendDraft starts a session if needed and posts the prompt, and
 * applyCodingEvents appends streamed text under the assistant id that sendDraft reserved.
 */
package com.melbetor.angels.feature.coding

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.melbetor.angels.data.AgentRepository
import com.melbetor.angels.data.CodingDirectory
import com.melbetor.angels.data.CodingEventsResponse
import com.melbetor.angels.data.CodingProvider

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * The Send routine. With no project folder yet, it opens the folder picker at the server's home
 * folder and keeps the draft. Otherwise it starts a session when there is none, then sends the
 * draft as a prompt; the prompt call returns at the end of the turn.
 */
internal fun sendDraft(
    draft: String,
    sending: Boolean,
    sessionStarting: Boolean,
    getDraft: () -> String,
    repository: AgentRepository,
    scope: CoroutineScope,
    projectPath: String,
    onDraftChange: (String) -> Unit,
    onErrorChange: (String?) -> Unit,
    onShowFolderPickerChange: (Boolean) -> Unit,
    onHomePathChange: (String) -> Unit,
    onDirectoryLoadingChange: (Boolean) -> Unit,
    onDirectoryErrorChange: (String?) -> Unit,
    onDirectoryPathChange: (String) -> Unit,
    onParentPathChange: (String?) -> Unit,
    onDirectoriesChange: (List<CodingDirectory>) -> Unit,
    onProvidersChange: (List<CodingProvider>) -> Unit,
    onSelectedProviderChange: (String) -> Unit,
    messages: List<CodingMessage>,
    onMessagesChange: (List<CodingMessage>) -> Unit,
    nextMessageId: () -> Long,
    onStreamingAssistantId: (Long) -> Unit,
    getSessionId: () -> String?,
    onSessionIdChange: (String) -> Unit,
    onActivityChange: (String?) -> Unit,
    onLastSeqChange: (Int) -> Unit,
    selectedProviderId: String? = null,
    onSendingChange: (Boolean) -> Unit = {},
    onSessionStartingChange: (Boolean) -> Unit = {},
): () -> Unit = {
    if (draft.isNotBlank() && !sending && !sessionStarting) {
        // A blank project path means no folder has been chosen, so the draft is kept and nothing
        // is sent; the user sends it again after picking a folder.
        if (projectPath.isBlank()) {
            // The picker opens before any network work, so it shows at once and its listing fills
            // in when both calls below return.
            onShowFolderPickerChange(true)
            scope.launch {
                // The providers answer carries the home folder the picker starts in.
                val home = loadProviders(repository, selectedProviderId, onProvidersChange, onSelectedProviderChange, onErrorChange)
                // A null home means loadProviders has already reported the error, so the picker
                // stays open with no listing.
                if (home != null) {
                    onHomePathChange(home)
                    browseFolder(repository, home, onDirectoryLoadingChange, onDirectoryErrorChange, onDirectoryPathChange, onParentPathChange, onDirectoriesChange)
                }
            }
        } else {
            // The text comes from getDraft, the live draft, not from the draft parameter. The
            // blank check above ran on the untrimmed text, and "  hi  " is sent and shown as "hi".
            val text = getDraft().trim()
            scope.launch {
                // The session id is read inside the coroutine, so a session started by an earlier
                // send is reused and no second one is started.
                var sessionId = getSessionId()
                if (sessionId == null) {
                    // sessionStarting blocks a second tap from starting another session while this
                    // one starts. It is cleared after both success and failure.
                    onSessionStartingChange(true)
                    var provider = selectedProviderId
                    // With no provider chosen yet, providers are loaded here. The callback records
                    // the first available one locally and also publishes it. If none is available,
                    // provider stays null and the start is requested with an empty provider id.
                    if (provider == null) {
                        loadProviders(repository, null, onProvidersChange, { provider = it; onSelectedProviderChange(it) }, onErrorChange)
                    }
                    // onSuccess only means the call completed. res.success and a non-null session
                    // together decide whether a session began; otherwise the server's error text,
                    // or a generic one when it is blank, is shown.
                    repository.startCodingSession(provider ?: "", projectPath)
                        .onSuccess { res ->
                            val session = res.session
                            if (res.success && session != null) {
                                sessionId = session.id
                                // lastSeq is reset before the id is published, so the new session
                                // does not inherit the previous session's last sequence.
                                onLastSeqChange(0)
                                onSessionIdChange(session.id)
                            } else {
                                onErrorChange(res.error.ifBlank { "Could not start the session" })
                            }
                        }
                        .onFailure { onErrorChange(it.message ?: "Could not start the session") }
                    onSessionStartingChange(false)
                }
                // When the session could not be started, the error is already shown and the draft
                // is kept; the coroutine ends without sending.
                val id = sessionId ?: return@launch
                // The user message is appended to the list passed in when Send was tapped and
                // takes the next counter id.
                onMessagesChange(messages + CodingMessage(nextMessageId(), CodingRole.User, text))
                onDraftChange("")
                onSendingChange(true)
                // A second id is reserved for the reply. With the counter at 4, the user message
                // gets 5 and the reply gets 6, and applyCodingEvents appends streamed chunks to
                // message 6.
                onStreamingAssistantId(nextMessageId())
                onActivityChange("Working…")
                // promptCodingSession returns only at the end of the turn. Until then, sending
                // stays true and the activity stays set while the reply arrives through
                // applyCodingEvents.
                repository.promptCodingSession(id, text)
                    .onSuccess { if (!it.success) onErrorChange(it.error.ifBlank { "The prompt failed" }) }
                    .onFailure { onErrorChange(it.message ?: "The prompt failed") }
                // Both flags are reset after success and after failure, so Send becomes usable
                // again either way.
                onSendingChange(false)
                onActivityChange(null)
            }
        }
    }
}

/** SendPromptAction's form of [sendDraft]: every state is read and written through its delegate. */
internal fun sendPrompt(
    repository: AgentRepository,
    scope: CoroutineScope,
    draftDelegate: MutableState<String>,
    sendingDelegate: MutableState<Boolean>,
    sessionStartingDelegate: MutableState<Boolean>,
    projectPathDelegate: MutableState<String>,
    errorDelegate: MutableState<String?>,
    showFolderPickerDelegate: MutableState<Boolean>,
    homePathDelegate: MutableState<String?>,
    folderLoadingDelegate: MutableState<Boolean>,
    folderErrorDelegate: MutableState<String?>,
    folderPathDelegate: MutableState<String?>,
    folderParentDelegate: MutableState<String?>,
    foldersDelegate: MutableState<List<CodingDirectory>>,
    providersDelegate: MutableState<List<CodingProvider>>,
    selectedProviderIdDelegate: MutableState<String?>,
    messagesDelegate: MutableState<List<CodingMessage>>,
    messageCounterDelegate: MutableState<Long>,
    assistantMessageIdDelegate: MutableState<Long?>,
    sessionIdDelegate: MutableState<String?>,
    activityDelegate: MutableState<String?>,
    lastSeqDelegate: MutableIntState,
) = sendDraft(
    draftDelegate.value, sendingDelegate.value, sessionStartingDelegate.value, { draftDelegate.value }, repository, scope,
    projectPathDelegate.value, { draftDelegate.value = it }, { errorDelegate.value = it }, { showFolderPickerDelegate.value = it },
    { homePathDelegate.value = it }, { folderLoadingDelegate.value = it }, { folderErrorDelegate.value = it },
    { folderPathDelegate.value = it }, { folderParentDelegate.value = it }, { foldersDelegate.value = it },
    { providersDelegate.value = it }, { selectedProviderIdDelegate.value = it }, messagesDelegate.value, { messagesDelegate.value = it },
    { messageCounterDelegate.value += 1; messageCounterDelegate.value }, { assistantMessageIdDelegate.value = it },
    { sessionIdDelegate.value }, { sessionIdDelegate.value = it }, { activityDelegate.value = it }, { lastSeqDelegate.intValue = it },
    selectedProviderIdDelegate.value, { sendingDelegate.value = it }, { sessionStartingDelegate.value = it },
)()

/**
 * Loads the providers and selects the first available one when none is selected. Answers the
 * server's home folder, or null after reporting the error.
 */
internal suspend fun loadProviders(
    repository: AgentRepository,
    selectedProviderId: String?,
    onProvidersChange: (List<CodingProvider>) -> Unit,
    onSelectedProviderChange: (String) -> Unit,
    onErrorChange: (String?) -> Unit,
): String? {
    // A thrown or failed call reports its message and answers null, which makes callers skip the
    // folder listing.
    val res = repository.getCodingProviders().getOrElse {
        onErrorChange(it.message ?: "Could not load providers")
        return null
    }
    // A completed call can still report failure through res.success. A blank error text falls back
    // to the generic message.
    if (!res.success) {
        onErrorChange(res.error.ifBlank { "Could not load providers" })
        return null
    }
    // The list is published even when a provider is already selected, so the shown availability is
    // always current.
    onProvidersChange(res.providers)
    // Only an unset selection is filled, and only with a provider marked available. When none is
    // available, nothing is selected.
    if (selectedProviderId == null) res.providers.firstOrNull { it.available }?.let { onSelectedProviderChange(it.id) }
    return res.home
}

/** Lists the folders in [path] for the folder picker. */
internal suspend fun browseFolder(
    repository: AgentRepository,
    path: String,
    onDirectoryLoadingChange: (Boolean) -> Unit,
    onDirectoryErrorChange: (String?) -> Unit,
    onDirectoryPathChange: (String) -> Unit,
    onParentPathChange: (String?) -> Unit,
    onDirectoriesChange: (List<CodingDirectory>) -> Unit,
) {
    // Loading is set and the previous error cleared before the call. The old listing stays visible
    // until a successful answer replaces it.
    onDirectoryLoadingChange(true)
    onDirectoryErrorChange(null)
    repository.browseCodingDirectories(path)
        .onSuccess { res ->
            if (res.success) {
                // The path returned by the server becomes the current path, not the requested one.
                // Its parent may be null.
                onDirectoryPathChange(res.path)
                onParentPathChange(res.parent)
                onDirectoriesChange(res.directories)
            } else {
                // Both failure forms name the requested path, for example "Could not open /srv"
                // when the answer carries no error text.
                onDirectoryErrorChange(res.error.ifBlank { "Could not open $path" })
            }
        }
        .onFailure { onDirectoryErrorChange(it.message ?: "Could not open $path") }
    // Loading ends after both outcomes.
    onDirectoryLoadingChange(false)
}

/**
 * Reads a string field and gives "" when the key is missing, when the value is not a primitive, or
 * when it is JSON null, so every event field below defaults to empty text.
 */
private fun JsonObject.text(key: String): String = (this[key] as? JsonPrimitive)?.contentOrNull ?: ""

/**
 * Applies one events answer of the session: streamed text, tool calls, activity and the end of the
 * session. The pending permission and elicitation requests replace the shown cards.
 */
internal fun applyCodingEvents(
    response: CodingEventsResponse,
    messagesDelegate: MutableState<List<CodingMessage>>,
    assistantMessageIdDelegate: MutableState<Long?>,
    messageCounterDelegate: MutableState<Long>,
    toolsDelegate: MutableState<List<CodingTool>>,
    permissionsDelegate: MutableState<List<CodingPermission>>,
    elicitationsDelegate: MutableState<List<CodingElicitation>>,
    activityDelegate: MutableState<String?>,
    errorDelegate: MutableState<String?>,
    sessionIdDelegate: MutableState<String?>,
    lastSeqDelegate: MutableIntState,
) {
    // Events are applied in the order given. Chunks therefore join in sequence, and a
    // tool_call_update finds tools added earlier, including ones added by this same answer.
    for (event in response.events) {
        val payload = event.payload
        // Unknown event types are ignored. session_end clears the session id, so the next Send in
        // sendDraft starts a new session.
        when (event.type) {
            "agent_message_chunk" -> {
                // With no reserved assistant id, the counter is advanced and the new id is stored
                // in both states, so later chunks join the same message. For example, counter 7
                // gives id 8.
                val id = assistantMessageIdDelegate.value
                    ?: (messageCounterDelegate.value + 1).also { messageCounterDelegate.value = it; assistantMessageIdDelegate.value = it }
                val messages = messagesDelegate.value
                // The first chunk for an id creates the assistant message, and later chunks append
                // to its text: "Hel" then "lo" shows "Hello".
                messagesDelegate.value = if (messages.any { it.id == id }) {
                    messages.map { if (it.id == id) it.copy(text = it.text + payload.text("text")) else it }
                } else {
                    messages + CodingMessage(id, CodingRole.Assistant, payload.text("text"))
                }
            }
            "agent_thought_chunk" -> activityDelegate.value = "Thinking…"
            "plan" -> activityDelegate.value = "Planning…"
            "tool_call" -> toolsDelegate.value = toolsDelegate.value +
                CodingTool(payload.text("toolCallId"), payload.text("title"), payload.text("status"))
            "tool_call_update" -> toolsDelegate.value = toolsDelegate.value.map {
                // Only the status is replaced. An unknown toolCallId changes nothing, and a
                // payload without toolCallId matches only tools whose own id is empty.
                if (it.id == payload.text("toolCallId")) it.copy(status = payload.text("status")) else it
            }
            "turn_end" -> activityDelegate.value = null
            "error" -> errorDelegate.value = payload.text("message")
            "session_end" -> sessionIdDelegate.value = null
        }
    }
    // The cards are rebuilt from each answer instead of merged, so a request the server no longer
    // lists disappears. A missing or malformed options array gives a permission with no options.
    permissionsDelegate.value = response.pendingRequests.filter { it.type == "permission" }.map { request ->
        CodingPermission(
            request.payload.text("requestId"),
            request.payload.text("title"),
            (request.payload["options"] as? JsonArray).orEmpty().filterIsInstance<JsonObject>()
                .map { CodingPermissionOption(it.text("optionId"), it.text("name"), it.text("kind")) },
        )
    }
    // Elicitations are rebuilt the same way and keep only the request id and message.
    elicitationsDelegate.value = response.pendingRequests.filter { it.type == "elicitation" }
        .map { CodingElicitation(it.payload.text("requestId"), it.payload.text("message")) }
    // The answer's lastSeq is stored only after all events and cards are applied.
    lastSeqDelegate.intValue = response.lastSeq
}
