/*
 * Draws the home scaffold (header, bottom navigation, and a floating button in the agents view
 * only) and swaps the body between four private views by the homeView string. Each view keeps its
 * own remembered state and loads from the servers held in Settings through the loader functions.
 * LaunchedEffects rerun when their keys change: the distinct agent names, or a reload counter the
 * refresh buttons bump. The inbox view expands one entry at a time, fills its full text from a
 * shared cache, and can open a reply thread beneath it.
 */
package com.melbetor.angels.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbetor.angels.data.Agent
import com.melbetor.angels.data.AgentMeta
import com.melbetor.angels.data.Settings
import com.melbetor.angels.data.scheduleText
import com.melbetor.angels.ui.theme.LocalAccent
import com.melbetor.angels.ui.theme.ThemeColor
import com.melbetor.angels.ui.theme.bgPrimary
import com.melbetor.angels.ui.theme.green
import com.melbetor.angels.ui.theme.red
import com.melbetor.angels.viewmodel.UiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/**
 * Home: the header (Files · Inbox · Crons · Settings), the bottom tabs and one of four views
 * chosen by [homeView]: "agents", "crons", "inbox" or "settings".
 * [onToggleDarkTheme] carries the dark-mode toggle and [onAddServer] adds a server (url, key).
 */
@Composable
fun AgentListScreen(
    uiState: UiState,
    connectionStatus: Boolean,
    isDarkTheme: Boolean,
    themeColor: ThemeColor,
    accentHex: String?,
    edgeGlowEnabled: Boolean,
    uiScale: Int,
    onToggleDarkTheme: () -> Unit,
    onThemeChanged: (ThemeColor) -> Unit,
    onAccentChanged: (String) -> Unit,
    onEdgeGlowChanged: (Boolean) -> Unit,
    onScaleChanged: (Int) -> Unit,
    onTestConnection: () -> Unit,
    onResetConfig: () -> Unit,
    onSelectAgent: (Agent) -> Unit,
    onAddAgent: () -> Unit,
    onOpenAgent: (Agent) -> Unit,
    onDeleteAgent: (String) -> Unit,
    onRefresh: () -> Unit,
    serverUrl: String,
    serverCount: Int,
    agentServerMap: Map<String, String>,
    onWallpaper: (String) -> Unit,
    onManageServers: () -> Unit,
    onOpenGlobalWallpaper: () -> Unit,
    onAddServer: (String, String) -> Unit,
    apiFeedback: StateFlow<String?>,
    onSavedMessages: () -> Unit,
    onWorkspace: () -> Unit,
    onGroupsChat: () -> Unit,
    onCodingTab: () -> Unit,
    onMessengerTab: () -> Unit,
    onSecretaryTab: () -> Unit,
    homeView: String,
    onHomeViewChange: (String) -> Unit,
) {
    val context = LocalContext.current
    // Remembered so a single Settings serves every view for as long as the screen stays composed.
    // The views read the server list from it.
    val settings = remember { Settings(context) }
    // This scope belongs to the whole screen, not to the inbox view it is passed to. Work launched
    // on it therefore outlives switches between home views.
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val c = subColors(isDarkTheme)
    val feedback by apiFeedback.collectAsState()
    // A message shows once per change of the value. Nothing here resets it, so the same text
    // posted again does not restart the effect.
    LaunchedEffect(feedback) { feedback?.let { snackbarHostState.showSnackbar(it) } }

    Scaffold(
        topBar = {
            Row(
                Modifier.fillMaxWidth().statusBarsPadding().padding(start = 18.dp, end = 4.dp, top = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Angels", color = c.fg, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.width(8.dp))
                        // Green while connectionStatus is true, red otherwise.
                        Box(Modifier.size(8.dp).background(if (connectionStatus) green else red, CircleShape))
                    }
                    Text("${uiState.total} angels · ${uiState.active} active", color = c.muted, fontSize = 12.sp)
                }
                // Workspace opens directly, while the other three icons only change homeView.
                HeaderSectionIcons(
                    homeView, isDarkTheme, onWorkspace,
                    { onHomeViewChange("inbox") }, { onHomeViewChange("crons") }, { onHomeViewChange("settings") },
                )
            }
        },
        bottomBar = { MelbetorBottomNav("agents", isDarkTheme, { onHomeViewChange("agents") }, onMessengerTab, onSecretaryTab, onCodingTab) },
        floatingActionButton = {
            if (homeView == "agents") {
                // Shown only when homeView is exactly "agents". Any other unknown value still
                // lands on the agents list through the else branch below, but without this button.
                FloatingActionButton(onClick = onAddAgent, containerColor = LocalAccent.current) {
                    Icon(Icons.Filled.Add, contentDescription = "New angel")
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = bgPrimary(isDarkTheme, themeColor),
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Any value other than the three named ones shows the agents list. A null accentHex
            // reaches the settings view as "".
            when (homeView) {
                "crons" -> CronsHomeView(settings, uiState.agents, agentServerMap, isDarkTheme)
                "inbox" -> InboxHomeView(settings, scope, isDarkTheme)
                "settings" -> SettingsHomeView(
                    settings, snackbarHostState, isDarkTheme, themeColor, accentHex.orEmpty(), edgeGlowEnabled, uiScale,
                    onToggleDarkTheme, onThemeChanged, onAccentChanged, onEdgeGlowChanged, onScaleChanged, onTestConnection,
                    onResetConfig, serverUrl, serverCount, connectionStatus, onManageServers, onOpenGlobalWallpaper, onAddServer,
                )
                else -> AgentsHomeView(
                    uiState, isDarkTheme, settings, serverCount, agentServerMap, onManageServers, onRefresh,
                    onSavedMessages, onGroupsChat, onOpenAgent, onSelectAgent,
                )
            }
        }
    }
}

/**
 * The agent list, narrowed by a name search and, when several servers exist, by a server chip.
 * Previews, times and meta load in the background and fill rows as they arrive.
 */
@Composable
private fun AgentsHomeView(
    uiState: UiState,
    isDarkTheme: Boolean,
    settings: Settings,
    serverCount: Int,
    agentServerMap: Map<String, String>,
    onManageServers: () -> Unit,
    onRefresh: () -> Unit,
    onSavedMessages: () -> Unit,
    onGroupsChat: () -> Unit,
    onOpenAgent: (Agent) -> Unit,
    onSelectAgent: (Agent) -> Unit,
) {
    val context = LocalContext.current
    val c = subColors(isDarkTheme)
    val searchQuery = remember { mutableStateOf("") }
    val selectedServer = remember { mutableStateOf<String?>(null) }
    // These maps live only while this view is composed. Switching to another home view drops them,
    // and coming back loads them again.
    val lastPreviews = remember { mutableStateMapOf<String, String>() }
    val lastTimes = remember { mutableStateMapOf<String, String>() }
    val meta = remember { mutableStateMapOf<String, AgentMeta>() }
    // Lists compare by content, so a new list with the same names does not restart the load below,
    // while any added, removed or reordered name does.
    val agentNames = uiState.agents.map { it.name }.distinct()
    // Cancelled and restarted when the names change. Values written before the cancel stay in the
    // maps.
    LaunchedEffect(agentNames) { loadAgentRows(settings.servers, agentNames, agentServerMap, lastPreviews, lastTimes, meta) }
    val query = searchQuery.value.trim()
    // Both tests must pass. With a server selected, agents missing from the map are hidden, and
    // the search is a case-insensitive substring after trimming, so " ang " matches "Angelo".
    val filtered = uiState.agents.filter {
        (selectedServer.value == null || agentServerMap[it.name] == selectedServer.value) &&
            (query.isBlank() || it.name.contains(query, ignoreCase = true))
    }
    Column(Modifier.fillMaxSize()) {
        OutlinedTextField(
            value = searchQuery.value,
            onValueChange = { searchQuery.value = it },
            placeholder = { Text("Search") },
            leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
            singleLine = true,
            colors = fieldColors(isDarkTheme),
            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp),
        )
        // Chips appear only with more than one server, built from the distinct non-blank server
        // names in the map.
        if (serverCount > 1) {
            Box(Modifier.padding(horizontal = 14.dp)) {
                AgentServerChips(isDarkTheme, c.muted, c.fg, agentServerMap.values.filter { it.isNotBlank() }.distinct(), selectedServer)
            }
        }
        // The error block sits above the list, which is still drawn beneath it.
        if (uiState.error != null) AgentListErrorContent(uiState.connectionIssue, uiState, onManageServers, onRefresh, context)
        // The list keys rows by agent name, so an agent listed by two servers is shown once.
        LazyColumn(
            Modifier.fillMaxSize(),
            content = AgentListLazyContent(
                filtered.distinctBy { it.name }, searchQuery, isDarkTheme, onSavedMessages, onGroupsChat, onOpenAgent,
                onSelectAgent, { settings.getProfilePhotoPath(it) }, agentServerMap, lastPreviews, lastTimes, meta,
            ),
        )
    }
}

/**
 * Lists every agent's cron jobs with an enabled count and a refresh button. Bumping the reload
 * counter or changing the agent names reloads the list.
 */
@Composable
private fun CronsHomeView(settings: Settings, agents: List<Agent>, agentServerMap: Map<String, String>, isDarkTheme: Boolean) {
    val c = subColors(isDarkTheme)
    val entries = remember { mutableStateOf<List<CronEntry>>(emptyList()) }
    val loading = remember { mutableStateOf(false) }
    val reload = remember { mutableIntStateOf(0) }
    val agentNames = agents.map { it.name }.distinct()
    // Runs on first composition and again whenever the counter is bumped or the distinct names
    // change.
    LaunchedEffect(agentNames, reload.intValue) {
        loading.value = true
        entries.value = loadCronEntries(settings.servers, agentNames, agentServerMap)
        loading.value = false
    }
    LazyColumn(Modifier.fillMaxSize()) {
        item {
            // enabled is compared with true, so a null counts as not enabled.
            CronsListItemContent(c.muted, loading.value, entries.value, entries.value.count { it.job.enabled == true }, { reload.intValue++ }, isDarkTheme)
        }
        // The key joins server, agent and job id, and the server part is blank for agents the map
        // does not list.
        items(entries.value, key = { "${it.serverName}|${it.agentName}|${it.job.id}" }) { entry ->
            Column(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 8.dp)) {
                // The title falls back from name to id to "?".
                Text(entry.job.name ?: entry.job.id ?: "?", color = c.fg, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text("${entry.agentName} · ${entry.job.scheduleText()}", color = c.muted, fontSize = 12.sp)
                // A state string from the server wins over the enabled/paused text, but the colour
                // always follows enabled alone.
                Text(entry.job.state ?: if (entry.job.enabled == true) "enabled" else "paused", color = if (entry.job.enabled == true) green else c.muted, fontSize = 11.sp)
            }
        }
    }
}

/**
 * Cron outputs from all servers, newest first, each collapsible to a preview or expanded to its
 * full text with a reply button.
 */
@Composable
private fun InboxHomeView(settings: Settings, scope: CoroutineScope, isDarkTheme: Boolean) {
    val c = subColors(isDarkTheme)
    val entries = remember { mutableStateOf<List<InboxEntry>>(emptyList()) }
    val loading = remember { mutableStateOf(false) }
    val reload = remember { mutableIntStateOf(0) }
    // Full outputs cached by inboxKey, so an entry keeps its text across collapse and expand while
    // this view is composed.
    val inboxOutputs = remember { mutableStateMapOf<String, String>() }
    // Holds a single key, so at most one entry is expanded at a time.
    val expandedInboxKey = remember { mutableStateOf<String?>(null) }
    // Likewise only one reply thread is open at a time.
    val replyEntry = remember { mutableStateOf<InboxEntry?>(null) }
    // Keyed on the counter alone, so it runs on first composition and on each refresh.
    LaunchedEffect(reload.intValue) {
        loading.value = true
        entries.value = loadInboxEntries(settings.servers)
        loading.value = false
    }
    // Rebuilt on every recomposition around the same remembered cache, expanded key, scope and
    // settings.
    val toggle = ToggleInboxEntryAction(inboxOutputs, scope, expandedInboxKey, settings)
    // Deleted entries are hidden, and the count in the header excludes them.
    val visible = entries.value.filter { !it.deleted }
    LazyColumn(Modifier.fillMaxSize()) {
        item {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                Text(if (loading.value) "Atualizando..." else "Saídas dos crons · ${visible.size}", fontSize = 12.sp, color = c.muted)
                TextButton(onClick = { reload.intValue++ }, enabled = !loading.value) { RefreshButtonLabel(isDarkTheme) }
            }
        }
        // inboxKey includes the server name, so the same cron file on two servers still gets two
        // distinct keys.
        items(visible, key = { inboxKey(it) }) { entry ->
            val key = inboxKey(entry)
            Column(Modifier.fillMaxWidth().clickable { toggle(entry) }.padding(horizontal = 18.dp, vertical = 10.dp)) {
                Text(entry.cronName.ifBlank { entry.cronId }, color = c.fg, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text("${entry.agentName} · ${entry.timestamp}", color = c.muted, fontSize = 12.sp)
                // The full text reads "" until the cache holds this key.
                if (expandedInboxKey.value == key) {
                    Text(inboxOutputs[key].orEmpty(), color = c.fg, fontSize = 13.sp, modifier = Modifier.padding(vertical = 6.dp))
                    // The thread shows only under the entry equal to replyEntry, and Reply on
                    // another entry moves it there.
                    if (replyEntry.value == entry) {
                        InboxReplyThread(entry, replyEntry, settings, inboxOutputs, isDarkTheme)
                    } else {
                        TextButton(onClick = { replyEntry.value = entry }) { Text("Reply", color = c.accent) }
                    }
                } else {
                    // Collapsed entries show the server's preview, cut to two lines.
                    Text(entry.preview, color = c.muted, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}

/** The reply thread with the agent behind a cron post, under the expanded entry; each entry starts a thread of its own. */
@Composable
private fun InboxReplyThread(
    entry: InboxEntry,
    replyEntry: MutableState<InboxEntry?>,
    settings: Settings,
    inboxOutputs: SnapshotStateMap<String, String>,
    isDarkTheme: Boolean,
) {
    // replyScope is tied to this thread's composition and is cancelled when the thread leaves the
    // screen.
    val c = subColors(isDarkTheme)
    val replyScope = rememberCoroutineScope()
    // Keyed on entry, so switching entries starts with empty text, messages, error and session id.
    val replyText = remember(entry) { mutableStateOf("") }
    val replyLoading = remember(entry) { mutableStateOf(false) }
    val replyMessages = remember(entry) { mutableStateOf<List<InboxReplyMessage>>(emptyList()) }
    val replyError = remember(entry) { mutableStateOf<String?>(null) }
    val replySessionId = remember(entry) { mutableStateOf<String?>(null) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Messages with role "user" read "You:"; any other role is labelled with the agent's name
        // in the accent colour.
        replyMessages.value.forEach { message ->
            Text(
                (if (message.role == "user") "You: " else "${entry.agentName}: ") + message.content,
                color = if (message.role == "user") c.fg else c.accent, fontSize = 13.sp,
            )
        }
        if (replyLoading.value) LoadingIndicator(c.accent, 16.dp)
        // An error shows above the field and stays until the send action changes it.
        replyError.value?.let { Text(it, color = c.red, fontSize = 12.sp) }
        OutlinedTextField(replyText.value, { replyText.value = it }, label = { Text("Reply to ${entry.agentName}") }, colors = fieldColors(isDarkTheme), modifier = Modifier.fillMaxWidth())
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            // Close and Send run separate action objects that share the state remembered above.
            // Send is disabled while replyLoading is true.
            TextButton(onClick = ClearReplyEntryAction(replyEntry)) { Text("Close", color = c.muted) }
            TextButton(
                onClick = SendReplyAction(replyScope, replyText, replyLoading, replyMessages, replyError, settings, entry, inboxOutputs, replySessionId),
                enabled = !replyLoading.value,
            ) { Text("Send", color = c.accent) }
        }
    }
}

/** Background of the icon circle of the fixed rows. */
private val rowIconBackground = Color(0x1F888888)

/** Fixed row opening the saved messages. */
@Composable
internal fun SavedMessagesRow(isDarkTheme: Boolean, onClick: () -> Unit) {
    HomeFixedRow("🔖", "Saved messages", "Notes kept for yourself", isDarkTheme, onClick)
}

/** Fixed row opening the groups chat. */
@Composable
internal fun GroupsRow(isDarkTheme: Boolean, onClick: () -> Unit) {
    HomeFixedRow("👥", "Groups", "Chats with several angels", isDarkTheme, onClick)
}

/**
 * Shared layout of the fixed rows: an emoji in a 56 dp tinted circle, then a title over a
 * subtitle, with the whole row tappable.
 */
@Composable
private fun HomeFixedRow(emoji: String, title: String, subtitle: String, isDarkTheme: Boolean, onClick: () -> Unit) {
    val c = subColors(isDarkTheme)
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(56.dp).background(rowIconBackground, CircleShape), contentAlignment = Alignment.Center) {
            Text(emoji, fontSize = 24.sp)
        }
        Spacer(Modifier.width(12.dp))
        Column {
            Text(title, color = c.fg, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = c.muted, fontSize = 14.sp)
        }
    }
}

/** One agent row of the list: tap opens the chat, long-press the actions screen. */
@Composable
internal fun AgentItemContent(
    agent: Agent,
    isDarkTheme: Boolean,
    onAgentChat: (Agent) -> Unit,
    onAgentLongPress: (Agent) -> Unit,
    getPhotoPath: (String) -> String?,
    agentServerMap: Map<String, String>,
    lastPreviews: SnapshotStateMap<String, String>,
    lastTimes: SnapshotStateMap<String, String>,
    meta: SnapshotStateMap<String, AgentMeta>,
) {
    // Each value is looked up by agent name. Missing entries become "" or null meta, so a row
    // draws before the loaders have filled it.
    AgentChatRow(
        agent = agent,
        isDarkTheme = isDarkTheme,
        onClick = { onAgentChat(agent) },
        onLongPress = { onAgentLongPress(agent) },
        photoPath = getPhotoPath(agent.name).orEmpty(),
        serverBadge = agentServerMap[agent.name].orEmpty(),
        lastPreview = lastPreviews[agent.name].orEmpty(),
        lastTime = lastTimes[agent.name].orEmpty(),
        meta = meta[agent.name],
    )
}

/** Label of the refresh buttons of the crons and inbox views. */
@Composable
internal fun RefreshButtonLabel(isDarkTheme: Boolean) {
    // Takes the accent colour of the current light or dark palette.
    Text("Atualizar", color = subColors(isDarkTheme).accent, fontSize = 12.sp)
}
