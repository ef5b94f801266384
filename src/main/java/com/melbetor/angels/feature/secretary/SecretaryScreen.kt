/*
 * Shows the pending replies the secretary agent has proposed and lets the user send, discard or
 * steer each one. The repository is built once from the active server in Settings, and a
 * LaunchedEffect loop refills `actions` every 10 s. Per-row edits, errors and steer prompts live
 * in maps keyed by action id. The click handlers receive these holders and refreshTick, and a
 * change of refreshTick restarts the loading loop. busyId locks one row's controls while its
 * action runs, and steeringId disables every rewrite button while a rewrite is in flight.
 */
package com.melbetor.angels.feature.secretary

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbetor.angels.data.AgentRepository
import com.melbetor.angels.data.SecretaryAction
import com.melbetor.angels.data.Settings
import com.melbetor.angels.ui.screen.HeaderSectionIcons
import com.melbetor.angels.ui.screen.MelbetorBottomNav
import com.melbetor.angels.ui.theme.bgCard
import com.melbetor.angels.ui.theme.bgPrimary
import com.melbetor.angels.ui.theme.red
import com.melbetor.angels.ui.theme.textPrimary
import com.melbetor.angels.ui.theme.textSecondary
import kotlinx.coroutines.delay

/**
 * The Secretary tab: replies the secretary agent proposes for incoming messages, to edit and send,
 * discard or steer. onOpenChat opens the chat in Messenger.
 */
@Composable
fun SecretaryScreen(
    isDark: Boolean,
    onBack: () -> Unit,
    onMessengerTab: () -> Unit,
    onCodingTab: () -> Unit,
    onOpenChat: (String) -> Unit,
    onWorkspace: () -> Unit,
    onInbox: () -> Unit,
    onCrons: () -> Unit,
    onSettings: () -> Unit,
) {
    val context = LocalContext.current
    // The active server wins, else the first one; with no servers repo is null and the screen
    // shows the no-server error. remember has no key, so the choice is made once for as long as
    // the screen stays composed.
    val repo = remember { Settings(context).servers.let { s -> s.firstOrNull { it.active } ?: s.firstOrNull() }?.let { AgentRepository(it.url, it.apiKey) } }
    val scope = rememberCoroutineScope()
    val actions = remember { mutableStateOf<List<SecretaryAction>>(emptyList()) }
    // Edited reply text per action id; a row without an entry shows and sends the text the agent
    // proposed.
    val drafts = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val actionErrors = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val steerPrompts = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val steerErrors = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // Id of the row whose action is running; that row's field and its Send, Discard and steer
    // buttons are disabled.
    val busyId = remember { mutableStateOf<String?>(null) }
    // Id of the row being rewritten; while it is set, every row's rewrite button is disabled, so
    // only one rewrite runs at a time.
    val steeringId = remember { mutableStateOf<String?>(null) }
    // At most one row shows its steer prompt: the one with this id.
    val steerOpenId = remember { mutableStateOf<String?>(null) }
    // The load effect's key: changing it cancels the running loop and starts a new one that loads
    // at once, instead of after the rest of the delay.
    val refreshTick = remember { mutableStateOf(0) }
    val loadError = remember { mutableStateOf<String?>(null) }
    // Reloaded after every action and every 10 s, so replies proposed meanwhile show up.
    LaunchedEffect(refreshTick.value) {
        // With no repo the effect ends without loading; otherwise it loops until its key changes
        // or the screen leaves composition.
        while (repo != null) {
            // Only pending actions are asked for. On a reply with success false the list keeps its
            // last contents, yet the error is assigned either way, and a blank error clears an
            // earlier one. A failed call also keeps the list and shows the exception message or a
            // fallback.
            repo.getSecretaryActions("pending", null)
                .onSuccess { if (it.success) actions.value = it.actions; loadError.value = it.error.ifBlank { null } }
                .onFailure { loadError.value = it.message ?: "Could not load the secretary queue" }
            delay(10_000)
        }
    }
    Column(Modifier.fillMaxSize().background(bgPrimary(isDark)).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Secretary", color = textPrimary(isDark), fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            HeaderSectionIcons(null, isDark, onFiles = onWorkspace, onInbox = onInbox, onCrons = onCrons, onSettings = onSettings)
        }
        // A missing server takes the place of any load error.
        val error = if (repo == null) "No server configured" else loadError.value
        if (error != null) Text(error, color = red, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp))
        // Before the first load answers, the list is empty and there is no error, so this text
        // shows until then.
        if (actions.value.isEmpty() && error == null) {
            Text("No replies waiting for you", color = textSecondary(isDark), fontSize = 14.sp, modifier = Modifier.padding(16.dp))
        }
        // One snapshot serves both the item count and the index lookups, so they agree within a
        // composition.
        val list = actions.value
        LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
            items(count = list.size, key = ItemKeyAt(ActionIdSelector, list), contentType = ItemContentTypeAt(NoContentType, list)) { index ->
                val action = list[index]
                val id = action.id
                val busy = busyId.value == id
                Column(
                    Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)
                        .background(bgCard(isDark), RoundedCornerShape(14.dp)).padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text(action.chatTitle, color = textPrimary(isDark), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Text(action.sourceText, color = textSecondary(isDark), fontSize = 13.sp)
                    // Shows the draft, falling back to the proposed text; the field is disabled
                    // while this row is busy.
                    OutlinedTextField(drafts.value[id] ?: action.text, DraftUpdater(action, drafts), Modifier.fillMaxWidth(), enabled = !busy)
                    actionErrors.value[id]?.let { Text(it, color = red, fontSize = 12.sp) }
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The draft is read at click time, so an untouched field sends action.text
                        // as it is.
                        Button(
                            onClick = { ReplySender(repo, action, scope, actionErrors, busyId, drafts, refreshTick)(drafts.value[id] ?: action.text) },
                            enabled = !busy,
                        ) { Text("Send", fontSize = 12.sp) }
                        OutlinedButton(onClick = DismissAction(repo, action, scope, actionErrors, busyId, refreshTick), enabled = !busy) { Text("Discard", fontSize = 12.sp) }
                        OutlinedButton(onClick = ToggleSteerPrompt(action, steerOpenId, steerErrors), enabled = !busy, content = steerButtonContent)
                        if (busy) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                    }
                    TextButton(onClick = OpenChatAction(onOpenChat, action)) { Text("Open chat", fontSize = 12.sp) }
                    // The prompt, its error and the rewrite button appear only under the row whose
                    // id is in steerOpenId.
                    if (steerOpenId.value == id) {
                        OutlinedTextField(
                            steerPrompts.value[id] ?: "",
                            SteerPromptUpdater(action, steerPrompts, steerErrors),
                            Modifier.fillMaxWidth(),
                            placeholder = { Text("What should the agent know?") },
                        )
                        steerErrors.value[id]?.let { Text(it, color = red, fontSize = 12.sp) }
                        // A row with no prompt typed passes an empty string. The enabled check
                        // looks at every row, while only the row being rewritten shows Rewriting….
                        Button(
                            onClick = {
                                SteerSubmitHandler(action, repo, scope, steerErrors, busyId, steeringId, actions, drafts, steerPrompts, steerOpenId, refreshTick)(steerPrompts.value[id] ?: "")
                            },
                            enabled = steeringId.value == null,
                        ) { Text(if (steeringId.value == id) "Rewriting…" else "Rewrite the reply", fontSize = 12.sp) }
                    }
                }
            }
        }
        // The badge counts the loaded pending actions; the Secretary tab gets a no-op because this
        // screen is already showing.
        MelbetorBottomNav(
            "secretary",
            isDark,
            onAngels = onBack,
            onMessenger = onMessengerTab,
            onSecretary = SecretaryTabNoOp,
            onCoding = onCodingTab,
            pendingCount = actions.value.size,
        )
    }
}
