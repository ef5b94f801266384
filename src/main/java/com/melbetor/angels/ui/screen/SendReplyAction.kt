/*
 * Sends a user reply about an inbox cron post and records the exchange in shared Compose state.
 * The invoke method first checks the text, adds the user message and sets loading, all before
 * returning. It then launches a coroutine in replyScope that picks a server, builds one prompt
 * from the post and the reply, calls AgentRepository.converse and appends the answer.
 * replySessionId carries the session from one send to the next. replyLoading acts as the guard: it
 * is set before launch and cleared on every exit path shown.
 */
package com.melbetor.angels.ui.screen

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.melbetor.angels.data.AgentRepository
import com.melbetor.angels.data.ConverseRequest
import com.melbetor.angels.data.Settings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Sends the typed reply to the agent that produced the cron post, with the
 * post itself included as context.
 */
internal class SendReplyAction(
    private val replyScope: CoroutineScope,
    private val replyText: MutableState<String>,
    private val replyLoading: MutableState<Boolean>,
    private val replyMessages: MutableState<List<InboxReplyMessage>>,
    private val replyError: MutableState<String?>,
    private val settings: Settings,
    private val entry: InboxEntry,
    private val inboxOutputs: SnapshotStateMap<String, String>,
    private val replySessionId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        val msg = replyText.value.trim()
        // Blank text, or a reply already in flight, makes the call a no-op, so a double tap does
        // not send twice.
        if (msg.isEmpty() || replyLoading.value) return
        replyText.value = ""
        // A new list is assigned instead of mutating the old one in place, so the state gets a
        // different value and recomposes.
        val currentMessages = replyMessages.value.toMutableList()
        currentMessages.add(InboxReplyMessage(role = "user", content = msg))
        replyMessages.value = currentMessages
        // Loading is set before the launch, so the guard above holds for the whole request.
        replyLoading.value = true
        replyError.value = null

        replyScope.launch {
            try {
                // The entry's own server is used, else the first one; with none, the error is set
                // and loading cleared.
                val server = settings.servers.firstOrNull { it.name == entry.serverName } ?: settings.servers.firstOrNull()
                if (server == null) {
                    replyError.value = "No server configured"
                    replyLoading.value = false
                    return@launch
                }

                // The stored full output is preferred; the entry preview is the fallback, also while
                // the output is still loading.
                val cronOutput = inboxOutputs[inboxKey(entry)]?.takeUnless { it == "Carregando..." } ?: entry.preview
                // Each send rebuilds the full prompt from the post plus this single reply. Earlier
                // turns are not in the text; only replySessionId links them.
                val systemPrefix = buildString {
                    appendLine(
                        "You are responding as ${entry.agentName}, the agent that produced this cron post."
                    )
                    appendLine("Cron: ${entry.cronName}")
                    appendLine("Executed at: ${entry.timestamp}")
                    appendLine()
                    appendLine("Cron post content:")
                    // An empty or blank output still leaves a line under the heading, for example
                    // "(No content available.)".
                    appendLine(cronOutput.ifBlank { "(No content available.)" })
                    appendLine()
                    appendLine("User reply:")
                    append(msg)
                }

                // A repository is built for each send from the chosen server's URL and key.
                val repo = AgentRepository(server.url, server.apiKey)
                val request = ConverseRequest(
                    systemPrefix,
                    replySessionId.value
                )
                val response = repo.converse(entry.agentName, request)

                response.onSuccess { resp ->
                    val updatedMessages = replyMessages.value.toMutableList()
                    updatedMessages.add(
                        InboxReplyMessage(role = "agent", content = resp.response)
                    )
                    replyMessages.value = updatedMessages
                    // Storing the session id ties the next send to this conversation.
                    replySessionId.value = resp.sessionId
                    replyLoading.value = false
                }.onFailure { err ->
                    replyError.value = err.message ?: "Failed to send reply"
                    replyLoading.value = false
                }
            } catch (e: Exception) {
                replyError.value = e.message ?: "Unknown error"
                replyLoading.value = false
            }
        }
    }
}
