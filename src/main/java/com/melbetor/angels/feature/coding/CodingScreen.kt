/*
 * Hosts the Coding tab. It picks a server, builds an AgentRepository for it, and shows a provider
 * row, a project-folder picker, the message list and an input row above the bottom nav.
 * CodingSessionView owns all session state as remembered MutableState objects and hands the
 * objects themselves to helpers, which read and write them directly. It loads providers once per
 * repository, polls events every second once a session id exists, and sends the stop call through
 * a scope that is never tied to the view. FolderPickerDialog browses server folders through the
 * same shared state.
 */
package com.melbetor.angels.feature.coding

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melbetor.angels.data.AgentRepository
import com.melbetor.angels.data.CodingDirectory
import com.melbetor.angels.data.CodingProvider
import com.melbetor.angels.data.ServerConfig
import com.melbetor.angels.ui.screen.MelbetorBottomNav
import com.melbetor.angels.ui.theme.ThemeColor
import com.melbetor.angels.ui.theme.accentColor
import com.melbetor.angels.ui.theme.bgPrimary
import com.melbetor.angels.ui.theme.red
import com.melbetor.angels.ui.theme.textPrimary
import com.melbetor.angels.ui.theme.textSecondary

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Coding tab: one agent session on the active server, in a project folder picked on the
 * server. The session is polled for events while it lives and stopped when the tab is left.
 */
@Composable
fun CodingScreen(
    isDark: Boolean,
    servers: List<ServerConfig>,
    currentTheme: ThemeColor,
    accentHex: String?,
    uiScale: Int,
    onBack: () -> Unit,
    onSecretaryTab: () -> Unit,
    onMessengerTab: () -> Unit,
) {
    // Prefers the server flagged active. With none active it falls back to the first, and with an
    // empty list it shows the placeholder.
    val server = servers.firstOrNull { it.active } ?: servers.firstOrNull()
    val accent = accentColor(isDark, currentTheme, accentHex ?: "")
    Column(Modifier.fillMaxSize().background(bgPrimary(isDark, currentTheme)).statusBarsPadding()) {
        if (server == null) {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                Text("No server configured", color = textSecondary(isDark))
            }
        } else {
            // Keyed on server, so switching servers builds a new repository, and that new instance
            // restarts the provider load, which is keyed on repository.
            val repository = remember(server) { AgentRepository(server.url, server.apiKey) }
            CodingSessionView(repository, isDark, accent, Modifier.weight(1f))
        }
        // The nav is outside the if, so it shows even when no server is configured.
        MelbetorBottomNav("coding", isDark, onAngels = onBack, onMessenger = onMessengerTab, onSecretary = onSecretaryTab, onCoding = codingTabNoOp)
    }
}

/**
 * None of the state below is keyed on repository, so it carries over if a different repository is
 * passed in.
 */
@Composable
private fun CodingSessionView(repository: AgentRepository, isDark: Boolean, accent: Color, modifier: Modifier) {
    // On the main thread, like the providers and the events below: an answer resumed on a network
    // thread could land while the picker's window or a new row is first composed, which then never
    // shows it, or compose the new provider chips off the main thread.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    // The stop on leaving runs after this screen's own scope is cancelled, so it needs a scope
    // that outlives the screen.
    val longLivedScope = remember { CoroutineScope(SupervisorJob() + Dispatchers.IO) }
    val draft = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    val sessionStarting = remember { mutableStateOf(false) }
    val projectPath = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val showFolderPicker = remember { mutableStateOf(false) }
    val homePath = remember { mutableStateOf<String?>(null) }
    val folderLoading = remember { mutableStateOf(false) }
    val folderError = remember { mutableStateOf<String?>(null) }
    // folderPath is the folder currently listed in the picker, while projectPath changes only when
    // the user confirms one. A null folderPath means nothing has loaded yet, and it disables Use
    // this folder.
    val folderPath = remember { mutableStateOf<String?>(null) }
    // A null parent hides the ".." row.
    val folderParent = remember { mutableStateOf<String?>(null) }
    val folders = remember { mutableStateOf<List<CodingDirectory>>(emptyList()) }
    val providers = remember { mutableStateOf<List<CodingProvider>>(emptyList()) }
    // Starts true so the draft field stays disabled until the first provider load returns, whether
    // it succeeded or not.
    val providerLoading = remember { mutableStateOf(true) }
    val selectedProviderId = remember { mutableStateOf<String?>(null) }
    val messages = remember { mutableStateOf<List<CodingMessage>>(emptyList()) }
    // This counter and assistantMessageId go with messages to both applyCodingEvents and
    // SendPromptAction.
    val messageCounter = remember { mutableStateOf(0L) }
    val assistantMessageId = remember { mutableStateOf<Long?>(null) }
    val sessionId = remember { mutableStateOf<String?>(null) }
    val activity = remember { mutableStateOf<String?>(null) }
    // Sent with every poll and passed to both applyCodingEvents and SendPromptAction.
    val lastSeq = remember { mutableIntStateOf(0) }
    val tools = remember { mutableStateOf<List<CodingTool>>(emptyList()) }
    val permissions = remember { mutableStateOf<List<CodingPermission>>(emptyList()) }
    val elicitations = remember { mutableStateOf<List<CodingElicitation>>(emptyList()) }

    // Keyed on Unit, so it is set up once and keeps the first repository. It gets the sessionId
    // state object rather than its value, so it can see an id set after the effect started.
    DisposableEffect(Unit) { stopSessionOnDispose(repository, longLivedScope, sessionId) }
    LaunchedEffect(repository) {
        withContext(Dispatchers.Main) {
            // Passes in the current selection plus setters for providers, selection and error. The
            // home folder it returns is stored only when it is not null.
            val home = loadProviders(repository, selectedProviderId.value, { providers.value = it }, { selectedProviderId.value = it }, { error.value = it })
            if (home != null) homePath.value = home
            // Runs after loadProviders returns even on failure, so a failed load still enables
            // typing.
            providerLoading.value = false
        }
    }
    // Restarts whenever the session id changes: the old loop is cancelled and a new one polls the
    // new id, while a null id ends polling.
    LaunchedEffect(sessionId.value) {
        val id = sessionId.value ?: return@LaunchedEffect
        while (isActive) {
            // lastSeq is read fresh on each pass, so any update applyCodingEvents makes takes
            // effect on the next request. Failures and replies with success false are skipped
            // silently and tried again a second later.
            withContext(Dispatchers.Main) { repository.getCodingEvents(id, lastSeq.intValue) }.onSuccess {
                // Because sessionId is passed in, any change made to it there restarts or ends
                // this effect.
                if (it.success) applyCodingEvents(it, messages, assistantMessageId, messageCounter, tools, permissions, elicitations, activity, error, sessionId, lastSeq)
            }
            // Fixed one-second interval. delay is cancellable, so leaving the screen or changing
            // the id ends the loop here.
            delay(1_000)
        }
    }
    // Each call launches its own coroutine on the main-thread scope and does not cancel an earlier
    // one.
    val browse: (String) -> Unit = { path ->
        scope.launch {
            browseFolder(repository, path, { folderLoading.value = it }, { folderError.value = it }, { folderPath.value = it }, { folderParent.value = it }, { folders.value = it })
        }
    }
    // Active only while the picker shows, so back closes the dialog before it would leave the
    // screen.
    BackHandler(showFolderPicker.value) { showFolderPicker.value = false }
    if (showFolderPicker.value) FolderPickerDialog(isDark, showFolderPicker, projectPath, folderPath, folderParent, folders, folderLoading, folderError, browse)

    Column(modifier) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
            Text("Coding", color = textPrimary(isDark), fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                for (provider in providers.value) {
                    FilterChip(
                        selected = provider.id == selectedProviderId.value,
                        onClick = { selectedProviderId.value = provider.id },
                        label = { Text(provider.name.ifBlank { provider.id }, fontSize = 12.sp) },
                        // A running session keeps its provider.
                        enabled = provider.available && sessionId.value == null,
                    )
                }
            }
            Row(
                Modifier.clickable(enabled = sessionId.value == null) {
                    showFolderPicker.value = true
                    // Opens the chosen project folder, else the server's home folder, else an
                    // empty path while home is still unknown.
                    browse(projectPath.value.ifBlank { homePath.value ?: "" })
                },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.Folder, "Project folder", tint = accent, modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(6.dp))
                Text(projectPath.value.ifBlank { "Choose a project folder" }, color = textSecondary(isDark), fontSize = 13.sp)
            }
            activity.value?.let { Text(it, color = accent, fontSize = 12.sp) }
        }
        // CodingLazyListContent builds the list from the same state objects, so new messages and
        // answered cards show up on recomposition.
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            content = CodingLazyListContent(
                messages, error, isDark, selectedProviderId, projectPath, tools, permissions, scope, sessionId, repository, elicitations,
            ),
        )
        // Matches CodingComposer's layout but wires the state objects in directly through
        // DraftSetter, SendPromptAction and SendButtonContent.
        Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp), verticalAlignment = Alignment.Bottom) {
            // Unlike the button, the field is disabled only while providers load, so the user can
            // keep typing during a send.
            OutlinedTextField(
                draft.value,
                DraftSetter(draft),
                Modifier.weight(1f),
                enabled = !providerLoading.value,
                placeholder = { Text("Message") },
                maxLines = 5,
                shape = RoundedCornerShape(18.dp),
            )
            Spacer(Modifier.width(7.dp))
            // SendPromptAction receives the state objects themselves, so it can read their values
            // at click time rather than this composition's values.
            IconButton(
                onClick = SendPromptAction(
                    repository, scope, draft, sending, sessionStarting, projectPath, error, showFolderPicker, homePath, folderLoading,
                    folderError, folderPath, folderParent, folders, providers, selectedProviderId, messages, messageCounter,
                    assistantMessageId, sessionId, activity, lastSeq,
                ),
                modifier = Modifier.size(46.dp).background(accent, RoundedCornerShape(23.dp)),
                enabled = draft.value.isNotBlank() && !sending.value && !sessionStarting.value,
            ) { SendButtonContent(isDark, textSecondary(isDark), sending, sessionStarting, draft)() }
        }
    }
}

/** Folder browser on the server: ".." goes up, a row opens that folder, "Use this folder" picks it. */
@Composable
private fun FolderPickerDialog(
    isDark: Boolean,
    showFolderPicker: MutableState<Boolean>,
    projectPath: MutableState<String>,
    folderPath: MutableState<String?>,
    folderParent: MutableState<String?>,
    folders: MutableState<List<CodingDirectory>>,
    folderLoading: MutableState<Boolean>,
    folderError: MutableState<String?>,
    browse: (String) -> Unit,
) = AlertDialog(
    onDismissRequest = { showFolderPicker.value = false },
    title = { Text(folderPath.value ?: "Project folder", fontSize = 16.sp) },
    text = {
        Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
            if (folderLoading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            folderError.value?.let { Text(it, color = red, fontSize = 13.sp) }
            // The ".." row shows only when folderParent is not null.
            if (folderParent.value != null) FolderRow("..", isDark, openParentFolder(folderParent.value, browse))
            for (folder in folders.value) FolderRow(folder.name, isDark, openFolder(browse, folder.path))
        }
    },
    confirmButton = {
        TextButton(
            onClick = { projectPath.value = folderPath.value ?: ""; showFolderPicker.value = false },
            enabled = folderPath.value != null,
        ) { Text("Use this folder") }
    },
    dismissButton = { TextButton(onClick = { showFolderPicker.value = false }) { Text("Cancel") } },
)

/**
 * clickable comes before padding, so the whole padded row responds to taps.
 */
@Composable
private fun FolderRow(name: String, isDark: Boolean, onClick: () -> Unit) =
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        // A null content description is used because the folder name beside the icon already
        // labels the row.
        Icon(Icons.Filled.FolderOpen, null, tint = textSecondary(isDark), modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text(name, color = textPrimary(isDark), fontSize = 14.sp)
    }
