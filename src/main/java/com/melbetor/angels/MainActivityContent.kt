/*
 * Builds the app's root Compose UI by picking exactly one screen from a chain of overlay flags, a
 * chat agent, a selected agent and a tab string, all gated on whether the AgentViewModel reports a
 * configuration. Theme, accent and edge-glow values arrive as shared MutableStates that the action
 * objects passed to AgentListScreen write back through Settings. A MessengerViewModel polls only
 * while the messenger or secretary tab is current. The rendering priority and the back handler
 * walk the same order: wallpaper, workspace, saved messages, groups, chat, selected agent, then
 * tabs. Because of this, back always dismisses the screen actually shown.
 */
package com.melbetor.angels

import androidx.activity.compose.BackHandler
import android.widget.Toast
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.lifecycle.viewmodel.compose.viewModel
import com.melbetor.angels.data.Agent
import com.melbetor.angels.data.Settings
import com.melbetor.angels.feature.coding.CodingScreen
import com.melbetor.angels.feature.groups.GroupChatScreen
import com.melbetor.angels.feature.messenger.MessengerScreen
import com.melbetor.angels.feature.secretary.SecretaryScreen
import com.melbetor.angels.feature.wallpaper.WallpaperView
import com.melbetor.angels.feature.workspace.WorkspaceView
import com.melbetor.angels.ui.screen.AgentActionsScreen
import com.melbetor.angels.ui.screen.AgentListScreen
import com.melbetor.angels.ui.screen.AgentSubScreen
import com.melbetor.angels.ui.screen.ChatScreen
import com.melbetor.angels.ui.screen.ConfigScreen
import com.melbetor.angels.ui.screen.CreateAgentSheet
import com.melbetor.angels.ui.screen.SavedMessagesScreen
import com.melbetor.angels.ui.theme.ThemeColor
import com.melbetor.angels.viewmodel.AgentViewModel
import com.melbetor.angels.viewmodel.MessengerViewModel
import com.melbetor.angels.viewmodel.UiState

/**
 * Holds the values handed over at construction; the four MutableState parameters are shared with
 * the creator, so writes made through the theme callbacks are seen by both sides.
 */
internal class MainActivityContent(
    private val settings: Settings,
    private val uiScale: Int,
    private val activity: MainActivity,
    private val isDarkTheme: MutableState<Boolean>,
    private val themeColor: MutableState<ThemeColor>,
    private val accentColor: MutableState<String>,
    private val edgeGlowEnabled: MutableState<Boolean>,
) {
    /**
     * Declared as an invoke operator, so an instance is called like a composable function, as
     * content().
     */
    @Composable
    operator fun invoke() {
        // viewModel() returns the same instance across recompositions, scoped to the nearest
        // ViewModelStoreOwner.
        val viewModel: AgentViewModel = viewModel()
        val uiState by viewModel.uiState.collectAsState()
        val connectionStatus by viewModel.connectionStatus.collectAsState()
        val screenData by viewModel.screenData.collectAsState()
        // Each flag is kept both as its raw MutableState, which is handed to action objects such
        // as CloseOverlay, and as a delegated var for reads and writes inside this function.
        val selectedAgentState = remember { mutableStateOf<Agent?>(null) }
        var selectedAgent by selectedAgentState
        val chatAgentState = remember { mutableStateOf<Agent?>(null) }
        var chatAgent by chatAgentState
        val showCreateSheetState = remember { mutableStateOf(false) }
        var showCreateSheet by showCreateSheetState
        val showGlobalWallpaperState = remember { mutableStateOf(false) }
        var showGlobalWallpaper by showGlobalWallpaperState
        // Recognised values are "coding", "messenger" and "secretary"; "agents" or any other
        // string falls through to the agent list.
        val currentTabState = remember { mutableStateOf("agents") }
        var currentTab by currentTabState
        // Passed to AgentListScreen and handed, with currentTabState, to the inbox, crons and
        // settings actions of the messenger and secretary screens.
        val homeViewState = remember { mutableStateOf("agents") }
        var homeView by homeViewState
        val messengerViewModel: MessengerViewModel = viewModel()
        // Keyed on currentTab, so it reruns on every tab change; going from messenger to coding
        // calls stopPolling, while going from messenger to secretary calls startPolling again.
        LaunchedEffect(currentTab) {
            if (currentTab == "messenger" || currentTab == "secretary") messengerViewModel.startPolling() else messengerViewModel.stopPolling()
        }
        val showSavedMessagesState = remember { mutableStateOf(false) }
        var showSavedMessages by showSavedMessagesState
        val showWorkspaceState = remember { mutableStateOf(false) }
        var showWorkspace by showWorkspaceState
        val showGroupsChatState = remember { mutableStateOf(false) }
        var showGroupsChat by showGroupsChatState

        // Drawn in addition to whichever screen the when block below picks, and whether or not the
        // app is configured.
        if (showCreateSheet) {
            CreateAgentSheet(
                providers = uiState.agents,
                servers = settings.servers,
                onDismiss = remember { CloseOverlay(showCreateSheetState) },
                onConfirm = CreateAgentAction(viewModel, showCreateSheetState, selectedAgentState),
            )
        }
        // Back closes overlays and sub-screens first, then returns to the agents tab and its agent list
        BackHandler(uiState.isConfigured && (showGlobalWallpaper || showWorkspace || showSavedMessages || showGroupsChat || chatAgent != null || selectedAgent != null || currentTab != "agents" || homeView != "agents")) {
            // The first true branch wins, so one press undoes one layer; the handler is disabled
            // at the agent-list root, leaving back to the system.
            when {
                showGlobalWallpaper -> showGlobalWallpaper = false
                showWorkspace -> showWorkspace = false
                showSavedMessages -> showSavedMessages = false
                showGroupsChat -> showGroupsChat = false
                // This mirrors the onBack lambdas of AgentSubScreen and ChatScreen. A sub-screen
                // returns to the chat by restarting it, while the chat itself clears screen data
                // and closes.
                chatAgent != null -> if (screenData.isNotEmpty() && screenData["type"] != "chat") viewModel.startChat(chatAgent!!.name) else { viewModel.clearScreenData(); chatAgent = null }
                // Clears screen data as well, whereas the onBack of AgentActionsScreen only nulls
                // selectedAgent.
                selectedAgent != null -> { viewModel.clearScreenData(); selectedAgent = null }
                else -> { currentTab = "agents"; homeView = "agents" }
            }
        }
        when {
            // When not configured, the else branch shows ConfigScreen instead of any of these
            // screens.
            uiState.isConfigured -> {
                // Keyed on Unit, so it runs once each time this branch enters composition; leaving
                // the branch and coming back runs it again.
                LaunchedEffect(Unit) {
                    activity.requestNotificationPermission()
                    MonitorService.start(activity)
                }
                when {
                    // Overlays replace the whole main screen rather than drawing over it.
                    showGlobalWallpaper -> WallpaperView(mode = "global", viewModel = viewModel, isDarkTheme = isDarkTheme.value, onBack = remember { CloseOverlay(showGlobalWallpaperState) })
                    showWorkspace -> WorkspaceView(isDarkTheme = isDarkTheme.value, onBack = remember { CloseOverlay(showWorkspaceState) })
                    showSavedMessages -> SavedMessagesScreen(isDark = isDarkTheme.value, onClose = remember { CloseOverlay(showSavedMessagesState) })
                    showGroupsChat -> GroupChatScreen(isDarkTheme = isDarkTheme.value, onBack = remember { CloseOverlay(showGroupsChatState) })
                    chatAgent != null -> {
                        // Copied into a non-null local so the onBack lambdas capture this agent
                        // instead of re-reading the delegated var, which may be null by the time
                        // they run.
                        val activeChatAgent = chatAgent!!
                        // as? gives null when the key is missing or not a String. For example, an
                        // empty map or {"type":"chat"} shows ChatScreen, while {"type":"x"} shows
                        // AgentSubScreen.
                        val screenType = screenData["type"] as? String
                        if (screenData.isNotEmpty() && screenType != "chat") {
                            AgentSubScreen(data = screenData, viewModel = viewModel, isDarkTheme = isDarkTheme.value, onBack = { viewModel.startChat(activeChatAgent.name) })
                        } else {
                            ChatScreen(agentName = activeChatAgent.name, viewModel = viewModel, isDarkTheme = isDarkTheme.value, onBack = { viewModel.clearScreenData(); chatAgent = null })
                        }
                    }
                    selectedAgent != null -> {
                        val agent = selectedAgent!!
                        // onEditName replaces selectedAgent with the agent it receives, so this
                        // screen recomposes with the new value.
                        AgentActionsScreen(agent = agent, viewModel = viewModel, isDarkTheme = isDarkTheme.value, onBack = { selectedAgent = null }, onEditName = { selectedAgent = it })
                    }
                    else -> {
                        // Remembered inside this branch, so the dialog flag resets to false
                        // whenever an overlay or agent screen takes its place.
                        val showManageServersState = remember { mutableStateOf(false) }
                        var showManageServers by showManageServersState
                        if (showManageServers) {
                            // ServersDialogList is constructed and then invoked in the same
                            // expression, with the same invoke pattern as this class.
                            AlertDialog(onDismissRequest = remember { CloseOverlay(showManageServersState) }, confirmButton = { TextButton(onClick = { showManageServers = false }) { Text("Close") } }, title = { Text("Servers") }, text = { ServersDialogList(settings.servers, viewModel)() })
                        }
                        // Only currentTab selects the screen here; homeView does not affect which
                        // branch is chosen.
                        when (currentTab) {
                            "coding" -> {
                                // Back returns to the agents tab through currentTabState. The
                                // secretary and messenger buttons use the Alt action classes
                                // rather than the ones the other screens use.
                                CodingScreen(isDark = isDarkTheme.value, servers = settings.servers, currentTheme = themeColor.value, accentHex = accentColor.value, uiScale = uiScale, onBack = remember { BackToAgentsTab(currentTabState) }, onSecretaryTab = remember { SelectSecretaryTabAlt(currentTabState) }, onMessengerTab = remember { SelectMessengerTabAlt(currentTabState) })
                            }
                            "messenger" -> {
                                // Shares the same MessengerViewModel whose polling the
                                // LaunchedEffect above switches on for this tab.
                                MessengerScreen(viewModel = messengerViewModel, isDark = isDarkTheme.value, onBack = remember { SelectAgentsTab(currentTabState) }, onSecretaryTab = remember { SelectSecretaryTab(currentTabState) }, onCodingTab = remember { SelectCodingTab(currentTabState) }, onWorkspace = remember { OpenWorkspace(showWorkspaceState) }, onInbox = remember { OpenInboxHome(homeViewState, currentTabState) }, onCrons = remember { OpenCronsHome(homeViewState, currentTabState) }, onSettings = remember { OpenSettingsHome(homeViewState, currentTabState) })
                            }
                            "secretary" -> {
                                // onOpenChat is built fresh on each recomposition, unlike the
                                // remembered callbacks beside it. It gets both the messenger view
                                // model and the tab state.
                                SecretaryScreen(isDark = isDarkTheme.value, onBack = remember { BackToAgentsTab(currentTabState) }, onMessengerTab = remember { SelectMessengerTab(currentTabState) }, onCodingTab = remember { SelectCodingTabAlt(currentTabState) }, onOpenChat = OpenMessengerChat(messengerViewModel, currentTabState), onWorkspace = remember { OpenWorkspaceAlt(showWorkspaceState) }, onInbox = remember { OpenInboxHomeAlt(homeViewState, currentTabState) }, onCrons = remember { OpenCronsHomeAlt(homeViewState, currentTabState) }, onSettings = remember { OpenSettingsHomeAlt(homeViewState, currentTabState) })
                            }
                            else -> {
                                // The agent list follows the last home view chosen from the
                                // messenger or secretary screens.
                                AgentListScreen(uiState = uiState, connectionStatus = connectionStatus, isDarkTheme = isDarkTheme.value, themeColor = themeColor.value, accentHex = accentColor.value, edgeGlowEnabled = edgeGlowEnabled.value, uiScale = uiScale, onToggleDarkTheme = ToggleDarkTheme(settings, isDarkTheme), onThemeChanged = ChangeThemeColor(settings, themeColor), onAccentChanged = ChangeAccentColor(settings, accentColor), onEdgeGlowChanged = ChangeEdgeGlow(settings, edgeGlowEnabled), onScaleChanged = ChangeUiScale(settings), onTestConnection = { Toast.makeText(activity, "Testing connection…", Toast.LENGTH_SHORT).show(); viewModel.refreshAgents() }, onResetConfig = { viewModel.clearConfig() }, onSelectAgent = { chatAgent = null; selectedAgent = it }, onAddAgent = { showCreateSheet = true }, onOpenAgent = { selectedAgent = null; chatAgent = it; viewModel.newChat(); viewModel.startChat(it.name) }, onDeleteAgent = { viewModel.removeAgent(it) }, onRefresh = { viewModel.refreshAgents() }, serverUrl = settings.serverUrl, serverCount = uiState.serverCount, agentServerMap = viewModel.agentServerMap.value, onWallpaper = { viewModel.doAction(it, "wallpaper") }, onManageServers = { showManageServers = true }, onOpenGlobalWallpaper = { showGlobalWallpaper = true }, onAddServer = { url, key -> viewModel.addServer(url, key) }, apiFeedback = viewModel.feedback, onSavedMessages = { showSavedMessages = true }, onWorkspace = remember { OpenWorkspace(showWorkspaceState) }, onGroupsChat = { showGroupsChat = true }, onCodingTab = remember { SelectCodingTab(currentTabState) }, onMessengerTab = remember { SelectMessengerTab(currentTabState) }, onSecretaryTab = remember { SelectSecretaryTab(currentTabState) }, homeView = homeView, onHomeViewChange = { homeView = it })
                            }
                        }
                    }
                }
            }
            else -> {
                // Runs each time the unconfigured branch enters composition, for example after a
                // reset clears the configuration, undoing the start call above.
                LaunchedEffect(Unit) {
                    MonitorService.stop(activity)
                }
                // Once saveConfig leads uiState.isConfigured to become true, the configured branch
                // replaces this screen and its start effect runs.
                ConfigScreen(onSave = viewModel::saveConfig)
            }
        }
    }
}
