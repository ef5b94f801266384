package com.melbetor.angels.data

import android.util.Base64
import java.net.URLConnection
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * Every call returns the original exception inside its Result, so ConnectionDiagnostics can read
 * it. The base URL may come with or without a trailing "/"; Retrofit is built on first use, so a
 * bad URL fails the call (as an IllegalArgumentException) instead of the constructor.
 */
class AgentRepository(baseUrl: String, private val apiKey: String) {

    /** One server-sent event of the chat stream; JSON values are flattened to strings. */
    data class ConverseStreamEvent(val event: String, val data: Map<String, String>)

    private val baseUrl = baseUrl.trimEnd('/') + "/"
    private val auth get() = "Bearer $apiKey"

    private val api: AgentApi by lazy {
        Retrofit.Builder()
            .baseUrl(this.baseUrl)
            .client(client)
            .addConverterFactory(json.asConverterFactory(MediaType.get("application/json")))
            .build()
            .create(AgentApi::class.java)
    }

    // ── Pair / agents ─────────────────────────────────────────────────────────
    suspend fun validatePairCode(code: String) = runCatching { api.validatePairCode(PairValidateRequest(code)) }
    suspend fun authorizePairCode(code: String) = runCatching { api.authorizePairCode(auth, SimplePairRequest(code)) }
    suspend fun getAgents() = runCatching { api.getAgents(auth) }
    suspend fun getAgent(name: String) = runCatching { api.getAgent(auth, name) }
    suspend fun createAgent(request: CreateAgentRequest) = runCatching { api.createAgent(auth, request) }
    suspend fun deleteAgent(name: String) = runCatching { api.deleteAgent(auth, name) }
    suspend fun agentAction(name: String, action: String) = runCatching { api.agentAction(auth, name, action) }
    suspend fun qrCode(name: String) = runCatching { api.qrCode(auth, name) }
    suspend fun getQrCode(name: String) = runCatching { api.getQrCode(auth, name) }

    // ── Agent config ──────────────────────────────────────────────────────────
    suspend fun getModel(name: String) = runCatching { api.getModel(auth, name) }
    suspend fun putModel(name: String, request: ModelRequest) = runCatching { api.putModel(auth, name, request) }
    suspend fun getLogs(name: String, tail: Int? = null) = runCatching { api.getLogs(auth, name, tail) }
    suspend fun getFeed(name: String) = runCatching { api.getFeed(auth, name) }
    suspend fun getTools(name: String) = runCatching { api.getTools(auth, name) }
    suspend fun putTools(name: String, toolset: String, enable: Boolean) =
        runCatching { api.putTools(auth, name, ToolsRequest(toolset, enable)) }
    suspend fun getPermissions(name: String) = runCatching { api.getPermissions(auth, name) }
    suspend fun putPermissions(name: String, admin: List<String>, userCommands: List<String>) =
        runCatching { api.putPermissions(auth, name, PermissionsRequest(admin, userCommands)) }
    suspend fun getEnv(name: String) = runCatching { api.getEnv(auth, name) }
    suspend fun putEnv(name: String, content: String) = runCatching { api.putEnv(auth, name, ContentRequest(content)) }
    suspend fun getSoul(name: String) = runCatching { api.getSoul(auth, name) }
    suspend fun putSoul(name: String, content: String) = runCatching { api.putSoul(auth, name, ContentRequest(content)) }
    suspend fun getMedia(name: String) = runCatching { api.getMedia(auth, name) }
    suspend fun putMedia(name: String, request: MediaRequest) = runCatching { api.putMedia(auth, name, request) }
    suspend fun getAllowlist(name: String) = runCatching { api.getAllowlist(auth, name) }
    suspend fun putAllowlist(name: String, numbers: String) =
        runCatching { api.putAllowlist(auth, name, AllowlistRequest(numbers)) }
    suspend fun getGroups(name: String) = runCatching { api.getGroups(auth, name) }
    suspend fun putGroups(name: String, enabled: Boolean) = runCatching { api.putGroups(auth, name, GroupsRequest(enabled)) }
    suspend fun getEmail(name: String) = runCatching { api.getEmail(auth, name) }
    suspend fun putEmail(name: String, request: EmailRequest) = runCatching { api.putEmail(auth, name, request) }
    suspend fun forwardEmail(name: String) = runCatching { api.forwardEmail(auth, name) }
    suspend fun getForwardConfig(name: String) = runCatching { api.getForwardConfig(auth, name) }
    suspend fun putForwardConfig(name: String, request: ForwardConfigRequest) =
        runCatching { api.putForwardConfig(auth, name, request) }
    suspend fun runForwardConfig(name: String) = runCatching { api.runForwardConfig(auth, name) }
    suspend fun getHermesVersion(name: String) = runCatching { api.getHermesVersion(auth, name) }
    suspend fun hermesCheck(name: String) = runCatching { api.hermesCheck(auth, name) }
    suspend fun rebuildImage(name: String) = runCatching { api.rebuildImage(auth, name) }
    suspend fun imageBuildStatus(name: String) = runCatching { api.imageBuildStatus(auth, name) }
    suspend fun recreateContainer(name: String) = runCatching { api.recreateContainer(auth, name) }
    suspend fun recreateAllContainers(name: String) = runCatching { api.recreateAllContainers(auth, name) }

    // ── Sessions / WhatsApp / Telegram ────────────────────────────────────────
    suspend fun getSessions(name: String) = runCatching { api.getSessions(auth, name) }
    suspend fun getSessionContent(name: String, file: String) = runCatching { api.getSessionContent(auth, name, file) }
    suspend fun clearSessions(name: String) = runCatching { api.clearSessions(auth, name) }
    suspend fun deleteSessionFile(name: String, file: String) = runCatching { api.deleteSessionFile(auth, name, file) }
    suspend fun getChatSessions(name: String) = runCatching { api.getChatSessions(auth, name) }
    suspend fun getChatSession(name: String, id: String) = runCatching { api.getChatSession(auth, name, id) }
    suspend fun sendWhatsAppSessionMessage(name: String, file: String, message: String) =
        runCatching { api.sendWhatsAppSessionMessage(auth, name, file, WhatsAppSessionSendRequest(message)) }
    suspend fun getWhatsAppCloud(name: String) = runCatching { api.getWhatsAppCloud(auth, name) }
    suspend fun putWhatsAppCloud(name: String, request: WhatsAppCloudRequest) =
        runCatching { api.putWhatsAppCloud(auth, name, request) }
    suspend fun getWhatsAppStatus(name: String) = runCatching { api.getWhatsAppStatus(auth, name) }
    suspend fun whatsappStart(name: String) = runCatching { api.whatsappStart(auth, name) }
    suspend fun whatsappStop(name: String) = runCatching { api.whatsappStop(auth, name) }
    suspend fun getTelegram(name: String) = runCatching { api.getTelegram(auth, name) }
    suspend fun putTelegram(name: String, request: TelegramRequest) = runCatching { api.putTelegram(auth, name, request) }
    suspend fun telegramStart(name: String) = runCatching { api.telegramStart(auth, name) }
    suspend fun telegramStop(name: String) = runCatching { api.telegramStop(auth, name) }
    suspend fun telegramRestart(name: String) = runCatching { api.telegramRestart(auth, name) }
    suspend fun getTelegramAllowlist(name: String) = runCatching { api.getTelegramAllowlist(auth, name) }
    suspend fun putTelegramAllowlist(name: String, users: String) =
        runCatching { api.putTelegramAllowlist(auth, name, TelegramAllowlistRequest(users)) }
    suspend fun getTelegramGroups(name: String) = runCatching { api.getTelegramGroups(auth, name) }
    suspend fun putTelegramGroups(name: String, enabled: Boolean) =
        runCatching { api.putTelegramGroups(auth, name, TelegramGroupsRequest(enabled)) }

    // ── Crons / queue / personas / inbox ──────────────────────────────────────
    suspend fun getCrons(name: String) = runCatching { api.getCrons(auth, name) }
    suspend fun createCron(name: String, request: CronCreateRequest) = runCatching { api.createCron(auth, name, request) }
    suspend fun deleteCron(name: String, id: String) = runCatching { api.deleteCron(auth, name, id) }
    suspend fun controlCron(name: String, id: String, action: String) = runCatching { api.controlCron(auth, name, id, action) }
    suspend fun getQueue(name: String) = runCatching { api.getQueue(auth, name) }
    suspend fun enqueueTask(name: String, request: QueueEnqueueRequest) = runCatching { api.enqueueTask(auth, name, request) }
    suspend fun cancelTask(name: String, id: Int) = runCatching { api.cancelTask(auth, name, id) }
    suspend fun getPersonas() = runCatching { api.getPersonas(auth) }
    suspend fun applyPersona(name: String, path: String, lang: String) =
        runCatching { api.applyPersona(auth, name, ApplyPersonaRequest(path, lang)) }
    suspend fun createPersona(request: CreatePersonaRequest) = runCatching { api.createPersona(auth, request) }
    suspend fun getInbox() = runCatching { api.getInbox(auth) }
    suspend fun getCronOutput(name: String, cronId: String, file: String) =
        runCatching { api.getCronOutput(auth, name, cronId, file) }

    // ── Chat ──────────────────────────────────────────────────────────────────
    suspend fun converse(name: String, request: ConverseRequest) = runCatching { api.converse(auth, name, request) }

    /**
     * POSTs to api/agents/{name}/converse/stream and hands each event to onEvent until "done" or
     * the end of the stream. A non-2xx answer is a failure, after which the caller falls back to
     * converse.
     */
    suspend fun converseStream(
        name: String,
        message: String,
        sessionId: String?,
        onEvent: (ConverseStreamEvent) -> Unit,
    ): Result<Unit> = runCatching {
        withContext(Dispatchers.IO) {
            val body = json.encodeToString(ConverseRequest.serializer(), ConverseRequest(message, sessionId))
            val request = Request.Builder()
                .url(baseUrl + "api/agents/$name/converse/stream")
                .header("Authorization", auth)
                .header("Accept", "text/event-stream")
                .post(RequestBody.create(MediaType.get("application/json"), body))
                .build()
            streamClient.newCall(request).execute().use { response ->
                check(response.isSuccessful) { "HTTP ${response.code()}" }
                val source = response.body()!!.source()
                var event = "message"
                var data = ""
                while (true) {
                    val line = source.readUtf8Line() ?: break
                    when {
                        line.startsWith("event:") -> event = line.removePrefix("event:").trim()
                        line.startsWith("data:") -> data += line.removePrefix("data:").trim()
                        line.isEmpty() && (data.isNotEmpty() || event != "message") -> {
                            val fields = if (data.isEmpty()) emptyMap() else json.parseToJsonElement(data).jsonObject
                                .mapValues { (_, value) -> if (value is JsonPrimitive) value.content else value.toString() }
                            onEvent(ConverseStreamEvent(event, fields))
                            if (event == "done") break
                            event = "message"
                            data = ""
                        }
                    }
                }
            }
        }
    }

    // ── Workspace ─────────────────────────────────────────────────────────────
    suspend fun listWorkspace(path: String) = runCatching { api.listWorkspace(auth, path) }
    suspend fun deleteWorkspaceItem(path: String) = runCatching { api.deleteWorkspaceItem(auth, path) }
    suspend fun createFolder(name: String, path: String) =
        runCatching { api.createWorkspaceFolder(auth, WorkspaceFolderCreateRequest(path, name)) }
    suspend fun uploadWorkspaceFile(
        itemPath: String,
        name: String,
        content: String,
        mimeType: String = "application/octet-stream",
    ) = runCatching { api.uploadWorkspaceFile(auth, WorkspaceFileUploadRequest(itemPath, name, content, mimeType)) }

    /** Sends the bytes as a data URL, its MIME type guessed from the file name. */
    suspend fun uploadWorkspace(bytes: ByteArray, fileName: String, path: String): Result<WorkspaceActionResponse> {
        val mimeType = URLConnection.guessContentTypeFromName(fileName) ?: "application/octet-stream"
        val content = "data:$mimeType;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
        return uploadWorkspaceFile(path, fileName, content, mimeType)
    }

    // ── Server groups ─────────────────────────────────────────────────────────
    suspend fun listGroups() = runCatching { api.listGroups(auth) }
    suspend fun getGroup(id: String) = runCatching { api.getGroup(auth, id) }
    suspend fun createGroup(request: GroupCreateRequest) = runCatching { api.createGroup(auth, request) }
    suspend fun postGroupMessage(groupId: String, text: String, topicId: String?) =
        runCatching { api.postGroupMessage(auth, groupId, GroupMessageRequest(text, topicId)) }
    suspend fun getGroupUpdates(groupId: String, sinceMsg: Int, topicId: String, timeout: Int) =
        runCatching { api.getGroupUpdates(auth, groupId, sinceMsg, topicId, timeout) }

    // ── Messenger / secretary ─────────────────────────────────────────────────
    suspend fun getMessengerAccounts() = runCatching { api.getMessengerAccounts(auth) }
    suspend fun createMessengerAccount(provider: String, label: String) =
        runCatching { api.createMessengerAccount(auth, CreateMessengerAccountRequest(provider, label)) }
    suspend fun startMessengerAccount(id: String) = runCatching { api.startMessengerAccount(auth, id) }
    suspend fun stopMessengerAccount(id: String) = runCatching { api.stopMessengerAccount(auth, id) }
    suspend fun deleteMessengerAccount(id: String) = runCatching { api.deleteMessengerAccount(auth, id) }
    suspend fun loginMessengerAccount(id: String, request: MessengerLoginRequest) =
        runCatching { api.loginMessengerAccount(auth, id, request) }
    suspend fun getMessengerPairing(id: String) = runCatching { api.getMessengerPairing(auth, id) }
    suspend fun getMessengerChats(accountId: String?, query: String?, limit: Int?) =
        runCatching { api.getMessengerChats(auth, accountId, query, limit) }
    suspend fun createMessengerLocalChat(accountId: String, title: String) =
        runCatching { api.createMessengerChat(auth, CreateMessengerChatRequest(accountId, title)) }
    suspend fun getMessengerMessages(chatId: String, before: String? = null, limit: Int? = null) =
        runCatching { api.getMessengerMessages(auth, chatId, before, limit) }
    suspend fun sendMessengerMessage(chatId: String, text: String) =
        runCatching { api.sendMessengerMessage(auth, chatId, MessengerSendRequest(text)) }
    suspend fun retryMessengerMessage(messageId: String) = runCatching { api.retryMessengerMessage(auth, messageId) }
    suspend fun markMessengerChatRead(chatId: String) = runCatching { api.markMessengerChatRead(auth, chatId) }
    suspend fun getSecretaryStatus(chatId: String) = runCatching { api.getSecretaryStatus(auth, chatId) }
    suspend fun getSecretaryActions(status: String? = null, limit: Int? = null) =
        runCatching { api.getSecretaryActions(auth, status, limit) }
    suspend fun approveSecretaryAction(id: String, text: String) =
        runCatching { api.approveSecretaryAction(auth, id, ApproveSecretaryRequest(text)) }
    suspend fun dismissSecretaryAction(id: String) = runCatching { api.dismissSecretaryAction(auth, id) }
    suspend fun steerSecretaryAction(id: String, prompt: String) =
        runCatching { api.steerSecretaryAction(auth, id, SteerSecretaryRequest(prompt)) }

    // ── Profile ───────────────────────────────────────────────────────────────
    suspend fun getAgentProfile(name: String) = runCatching { api.getAgentProfile(auth, name) }

    /** Throws on failure instead of returning a Result: callers wrap it in runCatching. */
    suspend fun uploadAgentPhoto(name: String, photo: String): SimpleResponse =
        api.uploadAgentProfilePhoto(auth, name, ProfilePhotoRequest(photo))

    /** Throws on failure instead of returning a Result: callers wrap it in runCatching. */
    suspend fun updateAgentProfile(name: String, payload: AgentProfileUpdatePayload): SimpleResponse =
        api.saveAgentProfile(auth, name, ProfileSaveRequest(payload.displayName.orEmpty(), payload.description.orEmpty()))

    // ── Saved messages ────────────────────────────────────────────────────────
    suspend fun getSavedMessages(limit: Int = 200) = runCatching { api.getSavedMessages(auth, limit) }
    suspend fun createSavedMessage(request: SavedMessageCreateRequest) = runCatching { api.createSavedMessage(auth, request) }
    suspend fun deleteSavedMessage(id: Long) = runCatching { api.deleteSavedMessage(auth, id) }

    // ── Coding sessions ───────────────────────────────────────────────────────
    suspend fun getCodingProviders() = runCatching { api.getCodingProviders(auth) }
    suspend fun browseCodingDirectories(path: String) = runCatching { api.browseCodingDirectories(auth, path) }
    suspend fun startCodingSession(provider: String, cwd: String) =
        runCatching { api.startCodingSession(auth, CodingStartRequest(provider, cwd)) }
    suspend fun getCodingEvents(id: String, after: Int) = runCatching { api.getCodingEvents(auth, id, after) }
    suspend fun promptCodingSession(id: String, text: String) =
        runCatching { api.promptCodingSession(auth, id, CodingPromptRequest(text)) }
    suspend fun answerCodingPermission(id: String, requestId: String, optionId: String?) =
        runCatching { api.answerCodingPermission(auth, id, CodingPermissionRequest(requestId, optionId)) }
    suspend fun answerCodingElicitation(id: String, requestId: String, action: String, content: JsonObject = JsonObject(emptyMap())) =
        runCatching { api.answerCodingElicitation(auth, id, CodingElicitationRequest(requestId, action, content)) }
    suspend fun cancelCodingSession(id: String) = runCatching { api.cancelCodingSession(auth, id) }
    suspend fun stopCodingSession(id: String) = runCatching { api.stopCodingSession(auth, id) }

    // ── Shell ─────────────────────────────────────────────────────────────────
    suspend fun shellStart(name: String) = runCatching { api.shellStart(auth, name) }
    suspend fun shellExec(name: String, command: String) = runCatching { api.shellExec(auth, name, ShellExecRequest(command)) }
    suspend fun shellInput(name: String, sessionId: String, input: String) =
        runCatching { api.shellInput(auth, name, ShellInputRequest(sessionId, input)) }
    suspend fun shellPoll(name: String, sessionId: String) = runCatching { api.shellPoll(auth, name, ShellPollRequest(sessionId)) }
    suspend fun shellStop(name: String, sessionId: String) = runCatching { api.shellStop(auth, name, ShellStopRequest(sessionId)) }

    companion object {
        private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }

        // The read timeout outlasts the 25 s group long poll and a one-shot converse.
        private val client = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .build()

        private val streamClient = client.newBuilder().readTimeout(0, TimeUnit.SECONDS).build()
    }
}
