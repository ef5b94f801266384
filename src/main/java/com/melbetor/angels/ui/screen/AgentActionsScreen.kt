/*
 * Shows one agent's header and its actions grouped by category, or a sub-screen in place of that
 * list. viewModel.screenData decides which: a map whose type is "chat" shows ChatScreen, any other
 * non-empty map shows AgentSubScreen, and an empty map shows the list. The back of either
 * sub-screen clears screenData, which brings the list back. Tapping a row passes the action's key
 * to viewModel.doAction, except delete-agent, which first opens a confirmation dialog. Feedback
 * from the view model is shown as a snackbar, and the header follows the agent's entry in uiState.
 */
package com.melbetor.angels.ui.screen

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbetor.angels.R
import com.melbetor.angels.data.Agent
import com.melbetor.angels.feature.profile.profilePainter
import com.melbetor.angels.ui.theme.green
import com.melbetor.angels.viewmodel.AgentViewModel

/** The actions of an agent, by category; each key is one that AgentViewModel.doAction knows. */
private val agentActionCategories = listOf(
    CategoryDef("control", "Control", Icons.Filled.PowerSettingsNew, listOf(
        ActionDef("start", "Start", "Start the angel", Icons.Filled.PlayArrow),
        ActionDef("stop", "Stop", "Stop the angel", Icons.Filled.Stop),
        ActionDef("restart", "Restart", "Restart the angel", Icons.Filled.Refresh),
        ActionDef("delete-agent", "Delete", "Remove the angel from the server", Icons.Filled.Delete),
    )),
    CategoryDef("conversations", "Conversations", Icons.Filled.Chat, listOf(
        ActionDef("chat-sessions", "Chat sessions", "Open an earlier chat"),
        ActionDef("sessions", "Sessions", "Session files of every channel"),
        ActionDef("logs", "Logs", "The last lines of the log"),
        ActionDef("shell", "Shell", "Run a command in the angel"),
    )),
    CategoryDef("config", "Configuration", Icons.Filled.Tune, listOf(
        ActionDef("model", "Model", "Provider, model and reasoning"),
        ActionDef("tools", "Tools", "Turn toolsets on or off"),
        ActionDef("permissions", "Permissions", "Admins and user commands"),
        ActionDef("env", "Environment", "Edit the .env file"),
        ActionDef("soul", "Soul", "Edit the personality"),
        ActionDef("persona", "Personas", "Apply or create a preset"),
        ActionDef("media", "Media", "Vision, speech-to-text, text-to-speech"),
        ActionDef("edit-profile", "Profile", "Display name, description and photo"),
        ActionDef("wallpaper", "Wallpaper", "Background of this chat"),
    )),
    CategoryDef("automation", "Automation", Icons.Filled.Schedule, listOf(
        ActionDef("crons", "Crons", "Scheduled jobs"),
        ActionDef("queue", "Queue", "Task queue"),
        ActionDef("update-hermes", "Update", "Version, rebuild and recreate"),
    )),
    CategoryDef("whatsapp", "WhatsApp", Icons.Filled.Forum, listOf(
        ActionDef("whatsapp-toggle", "Status", "Start, stop or pair"),
        ActionDef("qr", "Link QR", "Pair a phone by QR code"),
        ActionDef("whatsapp-start", "Start", "Start WhatsApp"),
        ActionDef("whatsapp-stop", "Stop", "Stop WhatsApp"),
        ActionDef("allowlist", "Allowlist", "Numbers allowed to talk"),
        ActionDef("groups", "Groups", "Answer in groups"),
        ActionDef("whatsapp-cloud", "WhatsApp Cloud", "Cloud API settings"),
    ), iconRes = R.drawable.ic_whatsapp),
    CategoryDef("telegram", "Telegram", Icons.Filled.Send, listOf(
        ActionDef("telegram", "Bot", "Token and status"),
        ActionDef("telegram-start", "Start", "Start the bot"),
        ActionDef("telegram-stop", "Stop", "Stop the bot"),
        ActionDef("telegram-restart", "Restart", "Restart the bot"),
        ActionDef("telegram-allowlist", "Allowlist", "Users allowed to talk"),
        ActionDef("telegram-groups", "Groups", "Answer in groups"),
    ), iconRes = R.drawable.ic_telegram),
    CategoryDef("outside", "Email and social", Icons.Filled.Public, listOf(
        ActionDef("email", "Email", "Mailbox and forwarding"),
        ActionDef("social", "Social", "Accounts to follow", iconRes = R.drawable.ic_x),
        ActionDef("feed", "Feed", "Collected posts", iconRes = R.drawable.ic_youtube),
    )),
)

/**
 * An agent's actions screen. A sub-screen in the view model's screenData is shown instead of the
 * list ("chat" as the chat), and its back clears it. Delete asks first, then goes back.
 */
@Composable
fun AgentActionsScreen(agent: Agent, viewModel: AgentViewModel, isDarkTheme: Boolean, onBack: () -> Unit, onEditName: (Agent) -> Unit) {
    // Collected before either early return, so a change of screenData always recomposes this
    // function and switches the view.
    val screenData by viewModel.screenData.collectAsState()
    // Order of checks: {"type": "logs"} shows AgentSubScreen, {"type": "chat"} skips it and shows
    // ChatScreen, and an empty map falls through to the list.
    if (screenData.isNotEmpty() && screenData["type"] != "chat") {
        AgentSubScreen(data = screenData, viewModel = viewModel, isDarkTheme = isDarkTheme, onBack = { viewModel.clearScreenData() })
        // Returning here leaves everything below out of composition. confirmDelete and the
        // snackbar state therefore start fresh when the list comes back, and the feedback effect
        // runs only while the list is shown.
        return
    }
    if (screenData["type"] == "chat") {
        // Keyed by the name this screen was opened with, not by the polled copy.
        ChatScreen(agentName = agent.name, viewModel = viewModel, isDarkTheme = isDarkTheme, onBack = { viewModel.clearScreenData() })
        return
    }
    // Read only on the list path, after the sub-screen checks.
    val uiState by viewModel.uiState.collectAsState()
    val feedback by viewModel.feedback.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    // Set by the Delete row instead of calling doAction; it opens the dialog at the end of this
    // function.
    var confirmDelete by remember { mutableStateOf(false) }
    val c = subColors(isDarkTheme)
    // The list polls, so the header follows the agent's current status.
    val current = uiState.agents.firstOrNull { it.name == agent.name } ?: agent
    // Keyed on the message. showSnackbar suspends until the snackbar is gone, so clearFeedback
    // runs only afterwards; a new message arriving sooner cancels this run and is shown instead.
    LaunchedEffect(feedback) {
        feedback?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.clearFeedback()
        }
    }
    Scaffold(
        topBar = { TopBar(agent.name, isDarkTheme, onBack) },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = c.bg,
    ) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            // The header comes first and carries no key.
            item {
                Row(Modifier.fillMaxWidth().padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The photo path is looked up by name on each composition.
                    Image(profilePainter(viewModel.getProfilePhotoPath(agent.name)), agent.name, Modifier.size(64.dp).clip(CircleShape))
                    Column(Modifier.padding(start = 14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(current.name, color = c.fg, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                        // Green only while the agent runs, muted otherwise.
                        Text("${current.status} · bridge ${current.bridge}", color = if (current.running) green else c.muted, fontSize = 13.sp)
                        AgentBadgesRow(current, null, isDarkTheme)
                    }
                }
            }
            // Each category adds a header item and then one item per action, in list order.
            agentActionCategories.forEach { category ->
                item(key = category.key) {
                    Row(Modifier.padding(start = 18.dp, top = 16.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                        // A drawable brand icon replaces the vector icon and keeps its own
                        // colours; a vector icon is tinted with the accent.
                        if (category.iconRes != null) {
                            Image(painterResource(category.iconRes), null, Modifier.size(18.dp))
                        } else {
                            Icon(category.icon, null, tint = c.accent, modifier = Modifier.size(18.dp))
                        }
                        Text(category.label, color = c.accent, fontSize = 13.sp, modifier = Modifier.padding(start = 8.dp))
                    }
                }
                // Keys must be unique across the whole list, so each is prefixed by its category.
                // The slash also keeps them apart from the header keys: the header is "telegram"
                // and its row is "telegram/telegram". A row whose key is delete-agent only sets
                // confirmDelete; every other key goes straight to doAction.
                items(category.actions, key = { "${category.key}/${it.key}" }) { action ->
                    Row(
                        Modifier.fillMaxWidth()
                            .clickable { if (action.key == "delete-agent") confirmDelete = true else viewModel.doAction(agent.name, action.key) }
                            .padding(horizontal = 18.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Icon choice in order: a drawable, then a vector icon, then a Build icon
                        // tinted subtle. "social" shows its drawable, while "chat-sessions", which
                        // has neither, gets Build.
                        when {
                            action.iconRes != null -> Image(painterResource(action.iconRes), null, Modifier.size(22.dp))
                            action.icon != null -> Icon(action.icon, null, tint = c.muted, modifier = Modifier.size(22.dp))
                            else -> Icon(Icons.Filled.Build, null, tint = c.subtle, modifier = Modifier.size(22.dp))
                        }
                        Column(Modifier.padding(start = 14.dp)) {
                            Text(action.label, color = c.fg, fontSize = 15.sp)
                            Text(action.description, color = c.muted, fontSize = 12.sp)
                        }
                    }
                }
            }
        }
    }
    // Composed after the Scaffold, so the dialog sits above the list; it exists only on the list
    // path.
    if (confirmDelete) {
        // Confirming clears the flag, sends delete-agent and leaves at once through onBack;
        // dismissing only clears the flag.
        ConfirmationDialog(
            title = "Delete ${agent.name}?",
            message = "The angel and its data are removed from the server.",
            onConfirm = {
                confirmDelete = false
                viewModel.doAction(agent.name, "delete-agent")
                onBack()
            },
            onDismiss = { confirmDelete = false },
            isDarkTheme = isDarkTheme,
        )
    }
}
