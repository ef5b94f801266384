/*
 * Declares the Retrofit contract the app uses to reach an agent-management server, covering
 * pairing, per-agent settings, sessions, messaging, workspace files, server groups, coding
 * sessions and shell access. Retrofit turns each suspend method into one HTTP request. The path
 * template, with its @Path values filled in, gives a URL relative to the base URL, and any @Body
 * object is serialized by the installed converter. The parsed body is returned, and a non-2xx
 * reply is thrown as an exception from the suspend call. Every method except validatePairCode
 * takes the Authorization header value as an argument, so callers must hold that value and pass it
 * on each call; nothing here stores it.
 */
package com.melbetor.angels.data

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The paths have no leading slash, so Retrofit resolves them against the base URL's own path; that
 * base URL must end in "/" for its prefix to be kept.
 */
interface AgentApi {

    // ── Pair ──────────────────────────────────────────────────────────────────
    @POST("api/pair/validate")
    suspend fun validatePairCode(@Body body: PairValidateRequest): PairValidateResponse

    /**
     * Unlike validatePairCode, this pairing call needs an Authorization value, so it can only be
     * made by a client that already holds one.
     */
    @POST("api/pair/authorize")
    suspend fun authorizePairCode(
        @Header("Authorization") auth: String,
        @Body body: SimplePairRequest,
    ): SimpleResponse

    // ── Agents ────────────────────────────────────────────────────────────────
    @GET("api/agents")
    suspend fun getAgents(@Header("Authorization") auth: String): AgentsResponse

    /**
     * This is a separate listing with its own response type from getAgents, so the two lists are
     * fetched and refreshed independently.
     */
    @GET("api/agent-workspaces")
    suspend fun getAgentWorkspaces(@Header("Authorization") auth: String): AgentWorkspacesResponse

    @GET("api/agents/{name}")
    suspend fun getAgent(
        @Header("Authorization") auth: String,
        @Path("name") name: String,
    ): Agent

    /**
     * The literal "create" segment has the same URL shape as api/agents/{name}, so only the POST
     * verb separates this from the GET and DELETE routes for an agent named "create".
     */
    @POST("api/agents/create")
    suspend fun createAgent(
        @Header("Authorization") auth: String,
        @Body body: CreateAgentRequest,
    ): CreateAgentResponse

    /**
     * The DELETE carries no body; the agent is selected only by the encoded name segment.
     */
    @DELETE("api/agents/{name}")
    suspend fun deleteAgent(
        @Header("Authorization") auth: String,
        @Path("name") name: String,
    ): SimpleResponse

    /**
     * Action is a free string placed as a path segment, and nothing on the client checks it. For
     * example, agentAction(auth, "bot", "restart") posts to api/agents/bot/restart, and any verb
     * the server rejects comes back as an HTTP exception.
     */
    @POST("api/agents/{name}/{action}")
    suspend fun agentAction(
        @Header("Authorization") auth: String,
        @Path("name") name: String,
        @Path("action") action: String,
    ): AgentActionResponse

    /**
     * This POSTs to the same URL that agentAction(auth, name, "qr") would build and decodes the
     * same response type, so the two calls are interchangeable.
     */
    @POST("api/agents/{name}/qr")
    suspend fun qrCode(
        @Header("Authorization") auth: String,
        @Path("name") name: String,
    ): AgentActionResponse

    // ── Agent config ──────────────────────────────────────────────────────────
    @GET("api/agents/{name}/model")
    suspend fun getModel(
        @Header("Authorization") auth: String,
        @Path("name") name: String,
    ): ModelResponse

    /**
     * This shares its URL with getModel and differs only by verb; the ModelRequest body is what
     * the server receives.
     */
    @PUT("api/agents/{name}/model")
    suspend fun putModel(
        @Header("Authorization") auth: String,
        @Path("name") name: String,
        @Body body: ModelRequest,
    ): SimpleResponse

    /**
     * Retrofit leaves out a query parameter whose value is null. With the default, no tail is sent
     * and the server picks its own amount, while tail = 100 sends ?tail=100.
     */
    @GET("api/agents/{name}/logs")
    suspend fun getLogs(
        @Header("Authorization") auth: String,
        @Path("name") name: String,
        @Query("tail") tail: Int? = null,
    ): LogsResponse

    /**
     * This read returns ProfileResponse, while saveAgentProfile writes to the same URL with a
     * different type, ProfileSaveRequest.
     */
    @GET("api/agents/{name}/profile")
    suspend fun getAgentProfile(
        @Header("Authorization") auth: String,
        @Path("name") name: String,
    ): ProfileResponse

    /**
     * This is paired with putTools on the same URL; a caller usually reads here, edits and sends
     * the whole ToolsRequest back.
     */
    @GET("api/agents/{name}/tools")
    suspend fun getTools(
        @Header("Authorization") auth: String,
        @Path("name") name: String,
    ): ToolsResponse

    /**
     * The PUT sends the full ToolsRequest object as the body, so whatever the caller leaves out of
     * it is not sent.
     */
    @PUT("api/agents/{name}/tools")
    suspend fun putTools(
        @Header("Authorization") auth: String,
        @Path("name") name: String,
        @Body body: ToolsRequest,
    ): SimpleResponse

    /**
     * This is paired with putPermissions on the same URL, following the same read-then-PUT pattern
     * as tools.
     */
    @GET("api/agents/{name}/permissions")
    suspend fun getPermissions(
        @Header("Authorization") auth: String,
        @Path("name") name: String,
    ): PermissionsResponse

    /**
     * The body is serialized whole by the converter; nothing here merges it with the current
     * server state.
     */
    @PUT("api/agents/{name}/permissions")
    suspend fun putPermissions(
        @Header("Authorization") auth: String,
        @Path("name") name: String,
        @Body body: PermissionsRequest,
    ): SimpleResponse

    /**
     * The soul and env endpoints both use ContentResponse and ContentRequest, so both are handled
     * as one text payload that is read and then written back.
     */
    @GET("api/agents/{name}/soul")
    suspend fun getSoul(
        @Header("Authorization") auth: String,
        @Path("name") name: String,
    ): ContentResponse

    /**
     * The ContentRequest body replaces the content sent for this agent; it is the same type putEnv
     * uses.
     */
    @PUT("api/agents/{name}/soul")
    suspend fun putSoul(
        @Header("Authorization") auth: String,
        @Path("name") name: String,
        @Body body: ContentRequest,
    ): SimpleResponse

    /**
     * The PUT goes to the same URL getAgentProfile reads, but the request type differs from the
     * response type, so a fetched profile cannot be sent back unchanged.
     */
    @PUT("api/agents/{name}/profile")
    suspend fun saveAgentProfile(
        @Header("Authorization") auth: String,
        @Path("name") name: String,
        @Body body: ProfileSaveRequest,
    ): SimpleResponse

    @PUT("api/agents/{name}/profile-photo")
    suspend fun uploadAgentProfilePhoto(
        @Header("Authorization") auth: String,
        @Path("name") name: String,
        @Body body: ProfilePhotoRequest,
    ): SimpleResponse

    /**
     * This is not scoped to an agent: no name segment is sent, only the Authorization header.
     */
    @GET("api/user/profile-photo")
    suspend fun getUserProfilePhoto(
        @Header("Authorization") auth: String,
    ): UserProfilePhotoResponse

    /**
     * Environment content is read as one ContentResponse, the same type the soul endpoint uses.
     */
    @GET("api/agents/{name}/env")
    suspend fun getEnv(
        @Header("Authorization") auth: String,
        @Path("name") name: String,
    ): ContentResponse

    /**
     * The write uses the same ContentRequest as putSoul, so both are sent as one text body.
     */
    @PUT("api/agents/{name}/env")
    suspend fun putEnv(
        @Header("Authorization") auth: String,
        @Path("name") name: String,
        @Body body: ContentRequest,
    ): SimpleResponse

    // ── Sessions ──────────────────────────────────────────────────────────────
    @GET("api/agents/{name}/sessions")
    suspend fun getSessions(
        @Header("Authorization") auth: String,
        @Path("name") name: String,
    ): SessionsResponse

    /**
     * The file value is encoded as one path segment, so a name with "/" cannot reach a
     * subdirectory.
     */
    @GET("api/agents/{name}/sessions/{file}")
    suspend fun getSessionContent(
        @Header("Authorization") auth: String,
        @Path("name") name: String,
        @Path("file") file: String,
    ): SessionContentResponse

    /**
     * This DELETE hits the collection URL without a file segment, so it clears the agent's
     * sessions, while deleteSessionFile below removes one file.
     */
    @DELETE("api/agents/{name}/sessions")
    suspend fun clearSessions(
        @Header("Authorization") auth: String,
        @Path("name") name: String,
    ): SimpleResponse

    /**
     * This differs from clearSessions only by the extra encoded file segment; leaving that segment
     * out would change the call into the clear-all route.
     */
    @DELETE("api/agents/{name}/sessions/{file}")
    suspend fun deleteSessionFile(
        @Header("Authorization") auth: String,
        @Path("name") name: String,
        @Path("file") file: String,
    ): SimpleResponse

    /**
     * Chat sessions are a separate route and response type from the file-based sessions above.
     */
    @GET("api/agents/{name}/chat-sessions")
    suspend fun getChatSessions(
        @Header("Authorization") auth: String,
        @Path("name") name: String,
    ): ChatSessionsResponse

    /**
     * The id is taken as a String and encoded into the path; a single ChatSessionResponse comes
     * back.
     */
    @GET("api/agents/{name}/chat-sessions/{id}")
    suspend fun getChatSession(
        @Header("Authorization") auth: String,
        @Path("name") name: String,
        @Path("id") id: String,
    ): ChatSessionResponse

    // ── Media / Allowlist ─────────────────────────────────────────────────────
    @GET("api/agents/{name}/media")
    suspend fun getMedia(
        @Header("Authorization") auth: String,
        @Path("name") name: String,
    ): MediaResponse

    /**
     * This writes back the MediaRequest body to the same URL getMedia reads.
     */
    @PUT("api/agents/{name}/media")
    suspend fun putMedia(
        @Header("Authorization") auth: String,
        @Path("name") name: String,
        @Body body: MediaRequest,
    ): SimpleResponse

    /**
     * Like media, the allowlist is a GET and PUT pair on one per-agent URL.
     */
    @GET("api/agents/{name}/allowlist")
    suspend fun getAllowlist(
        @Header("Authorization") auth: String,
        @Path("name") name: String,
    ): AllowlistResponse

    /**
     * The AllowlistRequest body is sent whole as the new value.
     */
    @PUT("api/agents/{name}/allowlist")
    suspend fun putAllowlist(
        @Header("Authorization") auth: String,
        @Path("name") name: String,
        @Body body: AllowlistRequest,
    ): SimpleResponse

    // ── Groups ────────────────────────────────────────────────────────────────
    @GET("api/agents/{name}/groups")
    suspend fun getGroups(
        @Header("Authorization") auth: String,
        @Path("name") name: String,
    ): GroupsResponse

    /**
     * These groups are per agent, under api/agents/{name}; server-wide groups use the separate
     * api/groups routes further down.
     */
    @PUT("api/agents/{name}/groups")
    suspend fun putGroups(
        @Header("Authorization") auth: String,
        @Path("name") name: String,
        @Body body: GroupsRequest,
    ): SimpleResponse

    // ── Saved Messages ────────────────────────────────────────────────────────
    @GET("api/saved-messages")
    suspend fun getSavedMessages(
        @Header("Authorization") auth: String,
        @Query("limit") limit: Int = 200,
    ): SavedMessagesResponse

    /**
     * The POST reply is a SavedMessageCreateResponse rather than SimpleResponse, so its fields are
     * available once the message is created.
     */
    @POST("api/saved-messages")
    suspend fun createSavedMessage(
        @Header("Authorization") auth: String,
        @Body body: SavedMessageCreateRequest,
    ): SavedMessageCreateResponse

    /**
     * The saved-message id is a Long, while deleteGroupMessage takes an Int id, so the two id
     * types are not interchangeable.
     */
    @DELETE("api/saved-messages/{msgId}")
    suspend fun deleteSavedMessage(
        @Header("Authorization") auth: String,
        @Path("msgId") msgId: Long,
    ): SimpleResponse

    // ── Messenger ─────────────────────────────────────────────────────────────
    @GET("api/messenger/accounts")
    suspend fun getMessengerAccounts(
        @Header("Authorization") auth: String,
    ): MessengerAccountsResponse

    /**
     * Creating an account returns MessengerAccountResponse, and the start, stop, delete and login
     * routes then take that account's id as a String.
     */
    @POST("api/messenger/accounts")
    suspend fun createMessengerAccount(
        @Header("Authorization") auth: String,
        @Body body: CreateMessengerAccountRequest,
    ): MessengerAccountResponse

    /**
     * Start and stop are bodyless POSTs that differ only in the last path segment.
     */
    @POST("api/messenger/accounts/{id}/start")
    suspend fun startMessengerAccount(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
    ): SimpleResponse

    /**
     * This mirrors startMessengerAccount with the stop segment and returns SimpleResponse.
     */
    @POST("api/messenger/accounts/{id}/stop")
    suspend fun stopMessengerAccount(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
    ): SimpleResponse

    /**
     * Deletion is a POST to a literal delete segment rather than the DELETE verb, so it follows
     * the same pattern as start and stop.
     */
    @POST("api/messenger/accounts/{id}/delete")
    suspend fun deleteMessengerAccount(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
    ): SimpleResponse

    /**
     * Login takes a MessengerLoginRequest body and returns a MessengerLoginResponse, unlike the
     * bodyless account calls around it.
     */
    @POST("api/messenger/accounts/{id}/login")
    suspend fun loginMessengerAccount(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
        @Body body: MessengerLoginRequest,
    ): MessengerLoginResponse

    /**
     * This is a GET on the account id and returns MessengerPairingResponse.
     */
    @GET("api/messenger/accounts/{id}/pairing")
    suspend fun getMessengerPairing(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
    ): MessengerPairingResponse

    /**
     * All three filters default to null and are left out when null. getMessengerChats(auth) sends
     * no query at all, while accountId = "a1" with limit = 20 sends ?account_id=a1&limit=20.
     */
    @GET("api/messenger/chats")
    suspend fun getMessengerChats(
        @Header("Authorization") auth: String,
        @Query("account_id") accountId: String? = null,
        @Query("q") query: String? = null,
        @Query("limit") limit: Int? = null,
    ): MessengerChatsResponse

    /**
     * This POST returns a single MessengerChatResponse, whose chat id the per-chat routes below
     * take as a String.
     */
    @POST("api/messenger/chats")
    suspend fun createMessengerChat(
        @Header("Authorization") auth: String,
        @Body body: CreateMessengerChatRequest,
    ): MessengerChatResponse

    /**
     * Both before and limit are optional, and each is sent only when the caller gives a non-null
     * value.
     */
    @GET("api/messenger/chats/{id}/messages")
    suspend fun getMessengerMessages(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
        @Query("before") before: String? = null,
        @Query("limit") limit: Int? = null,
    ): MessengerMessagesResponse

    /**
     * Send and retry both return MessengerSendResponse, so one handler can treat a first send and
     * a retried send the same way.
     */
    @POST("api/messenger/chats/{id}/send")
    suspend fun sendMessengerMessage(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
        @Body body: MessengerSendRequest,
    ): MessengerSendResponse

    /**
     * This marks a chat read with a bodyless POST; only the chat id in the path selects the
     * target.
     */
    @POST("api/messenger/chats/{id}/read")
    suspend fun markMessengerChatRead(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
    ): SimpleResponse

    /**
     * The id here is a message id under api/messenger/messages, not a chat id.
     */
    @POST("api/messenger/messages/{id}/retry")
    suspend fun retryMessengerMessage(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
    ): MessengerSendResponse

    /**
     * Since and limit are optional and left out when null, so a call with neither asks for events
     * with no filter.
     */
    @GET("api/messenger/events")
    suspend fun getMessengerEvents(
        @Header("Authorization") auth: String,
        @Query("since") since: String? = null,
        @Query("limit") limit: Int? = null,
    ): MessengerEventsResponse

    /**
     * Status is a free string filter that is omitted when null; the client does not check which
     * statuses exist.
     */
    @GET("api/messenger/secretary/actions")
    suspend fun getSecretaryActions(
        @Header("Authorization") auth: String,
        @Query("status") status: String? = null,
        @Query("limit") limit: Int? = null,
    ): SecretaryActionsResponse

    /**
     * Approve carries an ApproveSecretaryRequest body, while dismiss sends none, so only approve
     * can pass extra data to the server.
     */
    @POST("api/messenger/secretary/actions/{id}/approve")
    suspend fun approveSecretaryAction(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
        @Body body: ApproveSecretaryRequest,
    ): SimpleResponse

    /**
     * This is a bodyless POST; the action id in the path is the only input.
     */
    @POST("api/messenger/secretary/actions/{id}/dismiss")
    suspend fun dismissSecretaryAction(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
    ): SimpleResponse

    /**
     * Steer is the only secretary action with its own response type, SteerSecretaryResponse.
     */
    @POST("api/messenger/secretary/actions/{id}/steer")
    suspend fun steerSecretaryAction(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
        @Body body: SteerSecretaryRequest,
    ): SteerSecretaryResponse

    /**
     * The chat id is a required, non-null query value, so it is always sent as ?chat_id=.
     */
    @GET("api/messenger/secretary/status")
    suspend fun getSecretaryStatus(
        @Header("Authorization") auth: String,
        @Query("chat_id") chatId: String,
    ): SecretaryStatusResponse

    // ── Workspace ─────────────────────────────────────────────────────────────
    @GET("api/workspace")
    suspend fun listWorkspace(
        @Header("Authorization") auth: String,
        @Query("path") path: String = "",
    ): WorkspaceListResponse

    /**
     * Folder creation and file upload both return WorkspaceActionResponse and carry their target
     * inside the request body, not in the URL.
     */
    @POST("api/workspace/folders")
    suspend fun createWorkspaceFolder(
        @Header("Authorization") auth: String,
        @Body body: WorkspaceFolderCreateRequest,
    ): WorkspaceActionResponse

    @POST("api/workspace/files")
    suspend fun uploadWorkspaceFile(
        @Header("Authorization") auth: String,
        @Body body: WorkspaceFileUploadRequest,
    ): WorkspaceActionResponse

    /**
     * The item is named by a query value rather than path segments, so a nested workspace path
     * stays one parameter on the api/workspace URL.
     */
    @DELETE("api/workspace")
    suspend fun deleteWorkspaceItem(
        @Header("Authorization") auth: String,
        @Query("path") path: String,
    ): SimpleResponse

    // ── Feed ──────────────────────────────────────────────────────────────────
    @GET("api/feed/{name}")
    suspend fun getFeed(
        @Header("Authorization") auth: String,
        @Path("name") name: String,
    ): FeedResponse

    // ── Queue ─────────────────────────────────────────────────────────────────
    @GET("api/agents/{name}/queue")
    suspend fun getQueue(
        @Header("Authorization") auth: String,
        @Path("name") name: String,
    ): QueueResponse

    /**
     * This POST shares its URL with getQueue; the QueueEnqueueRequest body describes the task to
     * add.
     */
    @POST("api/agents/{name}/queue")
    suspend fun enqueueTask(
        @Header("Authorization") auth: String,
        @Path("name") name: String,
        @Body body: QueueEnqueueRequest,
    ): SimpleResponse

    /**
     * The task id is an Int placed in the path.
     */
    @DELETE("api/agents/{name}/queue/{id}")
    suspend fun cancelTask(
        @Header("Authorization") auth: String,
        @Path("name") name: String,
        @Path("id") id: Int,
    ): SimpleResponse

    // ── Email ─────────────────────────────────────────────────────────────────
    @GET("api/agents/{name}/email")
    suspend fun getEmail(
        @Header("Authorization") auth: String,
        @Path("name") name: String,
    ): EmailResponse

    /**
     * This writes back the EmailRequest body to the URL getEmail reads.
     */
    @PUT("api/agents/{name}/email")
    suspend fun putEmail(
        @Header("Authorization") auth: String,
        @Path("name") name: String,
        @Body body: EmailRequest,
    ): SimpleResponse

    /**
     * The forward config is a GET and PUT pair on api/agents/{name}/forward.
     */
    @GET("api/agents/{name}/forward")
    suspend fun getForwardConfig(
        @Header("Authorization") auth: String,
        @Path("name") name: String,
    ): ForwardConfigResponse

    /**
     * The ForwardConfigRequest body is sent as the whole new configuration.
     */
    @PUT("api/agents/{name}/forward")
    suspend fun putForwardConfig(
        @Header("Authorization") auth: String,
        @Path("name") name: String,
        @Body body: ForwardConfigRequest,
    ): SimpleResponse

    /**
     * This bodyless POST to forward/run returns SocialRunResponse, a different type from the
     * SimpleResponse the config PUT returns.
     */
    @POST("api/agents/{name}/forward/run")
    suspend fun runForwardConfig(
        @Header("Authorization") auth: String,
        @Path("name") name: String,
    ): SocialRunResponse

    /**
     * This is under the email path, not the forward one, and returns ForwardResponse, so it is a
     * separate route from runForwardConfig.
     */
    @POST("api/agents/{name}/email/forward")
    suspend fun forwardEmail(
        @Header("Authorization") auth: String,
        @Path("name") name: String,
    ): ForwardResponse

    // ── Persona ───────────────────────────────────────────────────────────────
    @GET("api/personas")
    suspend fun getPersonas(
        @Header("Authorization") auth: String,
    ): PersonasResponse

    /**
     * The name goes after apply/ as an encoded segment; everything else is in the
     * ApplyPersonaRequest body.
     */
    @POST("api/persona/apply/{name}")
    suspend fun applyPersona(
        @Header("Authorization") auth: String,
        @Path("name") name: String,
        @Body body: ApplyPersonaRequest,
    ): SimpleResponse

    /**
     * Creation returns CreatePersonaResponse instead of SimpleResponse.
     */
    @POST("api/persona/create")
    suspend fun createPersona(
        @Header("Authorization") auth: String,
        @Body body: CreatePersonaRequest,
    ): CreatePersonaResponse

    /**
     * This is a read with no body; the POST to hermes/check below returns a different response
     * type.
     */
    @GET("api/agents/{name}/hermes")
    suspend fun getHermesVersion(
        @Header("Authorization") auth: String,
        @Path("name") name: String,
    ): HermesVersionResponse

    /**
     * This is a bodyless POST that returns HermesCheckResponse.
     */
    @POST("api/agents/{name}/hermes/check")
    suspend fun hermesCheck(
        @Header("Authorization") auth: String,
        @Path("name") name: String,
    ): HermesCheckResponse

    // ── Agent image management ────────────────────────────────────────────────
    @GET("api/agents/{name}/image/rebuild")
    suspend fun imageBuildStatus(
        @Header("Authorization") auth: String,
        @Path("name") name: String,
    ): ImageBuildStatusResponse

    /**
     * This POSTs to the same URL imageBuildStatus reads with GET, so the HTTP verb alone decides
     * between reading status and this call.
     */
    @POST("api/agents/{name}/image/rebuild")
    suspend fun rebuildImage(
        @Header("Authorization") auth: String,
        @Path("name") name: String,
    ): RebuildImageResponse

    /**
     * Recreate and recreate-all are bodyless POSTs that each have their own response type.
     */
    @POST("api/agents/{name}/image/recreate")
    suspend fun recreateContainer(
        @Header("Authorization") auth: String,
        @Path("name") name: String,
    ): RecreateContainerResponse

    /**
     * The agent name is still in the path even though the last segment is recreate-all.
     */
    @POST("api/agents/{name}/image/recreate-all")
    suspend fun recreateAllContainers(
        @Header("Authorization") auth: String,
        @Path("name") name: String,
    ): RecreateAllResponse

    // ── Crons ─────────────────────────────────────────────────────────────────
    @GET("api/agents/{name}/crons")
    suspend fun getCrons(
        @Header("Authorization") auth: String,
        @Path("name") name: String,
    ): CronsResponse

    /**
     * The CronCreateRequest body defines the job; the reply is only a SimpleResponse, so the crons
     * must be fetched again to see it.
     */
    @POST("api/agents/{name}/crons")
    suspend fun createCron(
        @Header("Authorization") auth: String,
        @Path("name") name: String,
        @Body body: CronCreateRequest,
    ): SimpleResponse

    /**
     * Both id and action are free path strings; for example, id "c1" with action "pause" posts to
     * api/agents/bot/crons/c1/pause for agent "bot".
     */
    @POST("api/agents/{name}/crons/{id}/{action}")
    suspend fun controlCron(
        @Header("Authorization") auth: String,
        @Path("name") name: String,
        @Path("id") id: String,
        @Path("action") action: String,
    ): SimpleResponse

    /**
     * This deletes a single cron by encoded id with no body.
     */
    @DELETE("api/agents/{name}/crons/{id}")
    suspend fun deleteCron(
        @Header("Authorization") auth: String,
        @Path("name") name: String,
        @Path("id") id: String,
    ): SimpleResponse

    // ── Inbox ─────────────────────────────────────────────────────────────────
    @GET("api/inbox")
    suspend fun getInbox(@Header("Authorization") auth: String): InboxResponse

    /**
     * Three encoded path segments select the output, and the text comes back as a ContentResponse.
     */
    @GET("api/agents/{name}/crons/{cronId}/outputs/{file}")
    suspend fun getCronOutput(
        @Header("Authorization") auth: String,
        @Path("name") name: String,
        @Path("cronId") cronId: String,
        @Path("file") file: String,
    ): ContentResponse

    // ── Agent interactions ────────────────────────────────────────────────────
    @GET("api/agents/{name}/interactions")
    suspend fun getAgentInteractions(
        @Header("Authorization") auth: String,
        @Path("name") name: String,
    ): InteractionsResponse

    // ── Agent converse ────────────────────────────────────────────────────────
    @POST("api/agents/{name}/converse")
    suspend fun converse(
        @Header("Authorization") auth: String,
        @Path("name") name: String,
        @Body body: ConverseRequest,
    ): ConverseResponse

    // ── Telegram ──────────────────────────────────────────────────────────────
    @GET("api/agents/{name}/telegram")
    suspend fun getTelegram(
        @Header("Authorization") auth: String,
        @Path("name") name: String,
    ): TelegramResponse

    /**
     * Unlike most PUTs here, this one returns its own TelegramPutResponse rather than
     * SimpleResponse.
     */
    @PUT("api/agents/{name}/telegram")
    suspend fun putTelegram(
        @Header("Authorization") auth: String,
        @Path("name") name: String,
        @Body body: TelegramRequest,
    ): TelegramPutResponse

    /**
     * Stop, start and restart are bodyless POSTs that differ only in their last segment.
     */
    @POST("api/agents/{name}/telegram/stop")
    suspend fun telegramStop(
        @Header("Authorization") auth: String,
        @Path("name") name: String,
    ): SimpleResponse

    @POST("api/agents/{name}/telegram/start")
    suspend fun telegramStart(
        @Header("Authorization") auth: String,
        @Path("name") name: String,
    ): SimpleResponse

    @POST("api/agents/{name}/telegram/restart")
    suspend fun telegramRestart(
        @Header("Authorization") auth: String,
        @Path("name") name: String,
    ): SimpleResponse

    /**
     * The allowlist is a GET and PUT pair on the telegram-allowlist segment, separate from the
     * generic allowlist route.
     */
    @GET("api/agents/{name}/telegram-allowlist")
    suspend fun getTelegramAllowlist(
        @Header("Authorization") auth: String,
        @Path("name") name: String,
    ): TelegramAllowlistResponse

    @PUT("api/agents/{name}/telegram-allowlist")
    suspend fun putTelegramAllowlist(
        @Header("Authorization") auth: String,
        @Path("name") name: String,
        @Body body: TelegramAllowlistRequest,
    ): SimpleResponse

    /**
     * The groups are a GET and PUT pair on the telegram-groups segment, separate from the generic
     * groups route.
     */
    @GET("api/agents/{name}/telegram-groups")
    suspend fun getTelegramGroups(
        @Header("Authorization") auth: String,
        @Path("name") name: String,
    ): TelegramGroupsResponse

    @PUT("api/agents/{name}/telegram-groups")
    suspend fun putTelegramGroups(
        @Header("Authorization") auth: String,
        @Path("name") name: String,
        @Body body: TelegramGroupsRequest,
    ): SimpleResponse

    // ── Shell ─────────────────────────────────────────────────────────────────
    @POST("api/agents/{name}/shell/start")
    suspend fun shellStart(
        @Header("Authorization") auth: String,
        @Path("name") name: String,
    ): ShellStartResponse

    /**
     * shellStart takes no body, while exec, input, poll and stop each send a request body of their
     * own.
     */
    @POST("api/agents/{name}/shell")
    suspend fun shellExec(
        @Header("Authorization") auth: String,
        @Path("name") name: String,
        @Body body: ShellExecRequest,
    ): ShellExecResponse

    /**
     * Input is sent as a ShellInputRequest body and the reply is only a SimpleResponse; output is
     * read through shellPoll.
     */
    @POST("api/agents/{name}/shell/input")
    suspend fun shellInput(
        @Header("Authorization") auth: String,
        @Path("name") name: String,
        @Body body: ShellInputRequest,
    ): SimpleResponse

    /**
     * Polling is a POST with a body rather than a GET, and it returns ShellPollResponse.
     */
    @POST("api/agents/{name}/shell/poll")
    suspend fun shellPoll(
        @Header("Authorization") auth: String,
        @Path("name") name: String,
        @Body body: ShellPollRequest,
    ): ShellPollResponse

    /**
     * Stop takes a ShellStopRequest body; a bodyless call to this route is not possible through
     * this method.
     */
    @POST("api/agents/{name}/shell/stop")
    suspend fun shellStop(
        @Header("Authorization") auth: String,
        @Path("name") name: String,
        @Body body: ShellStopRequest,
    ): SimpleResponse

    // ── Groups (server) ───────────────────────────────────────────────────────
    @GET("api/groups")
    suspend fun listGroups(@Header("Authorization") auth: String): GroupListResponse

    /**
     * Create and update both send GroupCreateRequest and return GroupDetailResponse.
     */
    @POST("api/groups")
    suspend fun createGroup(
        @Header("Authorization") auth: String,
        @Body body: GroupCreateRequest,
    ): GroupDetailResponse

    @GET("api/groups/{id}")
    suspend fun getGroup(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
    ): GroupDetailResponse

    /**
     * The update reuses the create body type, so the PUT sends the same fields as creation.
     */
    @PUT("api/groups/{id}")
    suspend fun updateGroup(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
        @Body body: GroupCreateRequest,
    ): GroupDetailResponse

    /**
     * Membership is changed separately through a GroupMembersRequest, and the updated
     * GroupDetailResponse comes back.
     */
    @PUT("api/groups/{id}/members")
    suspend fun updateGroupMembers(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
        @Body body: GroupMembersRequest,
    ): GroupDetailResponse

    /**
     * Deleting a group is a bodyless DELETE on the group id.
     */
    @DELETE("api/groups/{id}")
    suspend fun deleteGroup(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
    ): SimpleResponse

    /**
     * All three defaults are non-null, so they are always sent: getGroupUpdates(auth, "g1")
     * requests api/groups/g1/updates?since_msg=0&topic_id=general&timeout=25. The timeout is only
     * a query value and does not change the HTTP client's own read timeout.
     */
    @GET("api/groups/{id}/updates")
    suspend fun getGroupUpdates(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
        @Query("since_msg") sinceMsg: Int = 0,
        @Query("topic_id") topicId: String = "general",
        @Query("timeout") timeout: Int = 25,
    ): GroupUpdatesResponse

    /**
     * Posting returns GroupPostMessageResponse rather than SimpleResponse.
     */
    @POST("api/groups/{id}/messages")
    suspend fun postGroupMessage(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
        @Body body: GroupMessageRequest,
    ): GroupPostMessageResponse

    /**
     * The group message id is an Int here, unlike the Long used by deleteSavedMessage.
     */
    @DELETE("api/groups/{id}/messages/{msgId}")
    suspend fun deleteGroupMessage(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
        @Path("msgId") msgId: Int,
    ): SimpleResponse

    /**
     * Adding a topic returns the whole GroupDetailResponse, just as the other group writes do.
     */
    @POST("api/groups/{id}/topics")
    suspend fun createGroupTopic(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
        @Body body: GroupCreateTopicRequest,
    ): GroupDetailResponse

    // ── Coding sessions ───────────────────────────────────────────────────────
    @GET("api/coding/providers")
    suspend fun getCodingProviders(@Header("Authorization") auth: String): CodingProvidersResponse

    /**
     * The path is a required query value with no default, so every browse call must name one.
     */
    @GET("api/coding/browse")
    suspend fun browseCodingDirectories(
        @Header("Authorization") auth: String,
        @Query("path") path: String,
    ): CodingBrowseResponse

    /**
     * Starting returns CodingStartResponse; the later coding calls take a session id as a String
     * path segment.
     */
    @POST("api/coding/sessions")
    suspend fun startCodingSession(
        @Header("Authorization") auth: String,
        @Body body: CodingStartRequest,
    ): CodingStartResponse

    /**
     * The after value is a required Int with no default, so every events request must supply a
     * position.
     */
    @GET("api/coding/sessions/{id}/events")
    suspend fun getCodingEvents(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
        @Query("after") after: Int,
    ): CodingEventsResponse

    /**
     * The prompt is sent as a CodingPromptRequest body and returns CodingPromptResponse.
     */
    @POST("api/coding/sessions/{id}/prompt")
    suspend fun promptCodingSession(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
        @Body body: CodingPromptRequest,
    ): CodingPromptResponse

    /**
     * Permission and elicitation answers are separate routes, each with its own request type and a
     * SimpleResponse reply.
     */
    @POST("api/coding/sessions/{id}/permission")
    suspend fun answerCodingPermission(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
        @Body body: CodingPermissionRequest,
    ): SimpleResponse

    /**
     * The CodingElicitationRequest body carries the answer, and only a SimpleResponse comes back.
     */
    @POST("api/coding/sessions/{id}/elicitation")
    suspend fun answerCodingElicitation(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
        @Body body: CodingElicitationRequest,
    ): SimpleResponse

    /**
     * Cancel and stop are both bodyless POSTs that differ only in the last segment.
     */
    @POST("api/coding/sessions/{id}/cancel")
    suspend fun cancelCodingSession(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
    ): SimpleResponse

    @POST("api/coding/sessions/{id}/stop")
    suspend fun stopCodingSession(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
    ): SimpleResponse

    // ── WhatsApp ──────────────────────────────────────────────────────────────
    @GET("api/agents/{name}/whatsapp")
    suspend fun getWhatsAppStatus(
        @Header("Authorization") auth: String,
        @Path("name") name: String,
    ): WhatsAppStatus

    /**
     * The cloud configuration is a GET and PUT pair on whatsapp-cloud, separate from the whatsapp
     * status route.
     */
    @GET("api/agents/{name}/whatsapp-cloud")
    suspend fun getWhatsAppCloud(
        @Header("Authorization") auth: String,
        @Path("name") name: String,
    ): WhatsAppCloudResponse

    @PUT("api/agents/{name}/whatsapp-cloud")
    suspend fun putWhatsAppCloud(
        @Header("Authorization") auth: String,
        @Path("name") name: String,
        @Body body: WhatsAppCloudRequest,
    ): SimpleResponse

    /**
     * Start and stop are bodyless POSTs under the whatsapp segment.
     */
    @POST("api/agents/{name}/whatsapp/start")
    suspend fun whatsappStart(
        @Header("Authorization") auth: String,
        @Path("name") name: String,
    ): SimpleResponse

    @POST("api/agents/{name}/whatsapp/stop")
    suspend fun whatsappStop(
        @Header("Authorization") auth: String,
        @Path("name") name: String,
    ): SimpleResponse

    /**
     * This is a GET on qr/code returning QrCodeResponse, a different route and type from the POST
     * to qr in qrCode.
     */
    @GET("api/agents/{name}/qr/code")
    suspend fun getQrCode(
        @Header("Authorization") auth: String,
        @Path("name") name: String,
    ): QrCodeResponse

    /**
     * This posts a WhatsAppSessionSendRequest body into the session named by the encoded file
     * segment, under the sessions path rather than the whatsapp one.
     */
    @POST("api/agents/{name}/sessions/{file}/send")
    suspend fun sendWhatsAppSessionMessage(
        @Header("Authorization") auth: String,
        @Path("name") name: String,
        @Path("file") file: String,
        @Body body: WhatsAppSessionSendRequest,
    ): SimpleResponse
}
