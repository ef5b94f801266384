package com.melbetor.angels

import androidx.activity.compose.BackHandler
import androidx.compose.material3.AlertDialog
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
 * The theme, accent and glow states are passed in rather than created here, so the settings
 * callbacks below write straight into state held by the caller.
 */
internal class MainActivityContent(
    private val settings: Settings,
    private val uiScale: Int,
    private val activity: MainActivity,
    private val isDarkTheme: MutableState<Boolean>,
    private val themeColor: MutableState<ThemeColor>,
    private val accentColor: MutableState<String?>,
    private val edgeGlowEnabled: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // viewModel() returns the instance scoped to the surrounding ViewModelStoreOwner, so
        // repeated recompositions get the same AgentViewModel.
        val viewModel: AgentViewModel = viewModel()
        val uiState by viewModel.uiState.collectAsState()
        val connectionStatus by viewModel.connectionStatus.collectAsState()
        val screenData by viewModel.screenData.collectAsState()
        // These flags use remember, not rememberSaveable, so they reset to their initial values if
        // the activity is recreated.
        var selectedAgent by remember { mutableStateOf<Agent?>(null) }
        var chatAgent by remember { mutableStateOf<Agent?>(null) }
        var showCreateSheet by remember { mutableStateOf(false) }
        var showGlobalWallpaper by remember { mutableStateOf(false) }
        var currentTab by remember { mutableStateOf("agents") }
        var homeView by remember { mutableStateOf("agents") }
        val messengerViewModel: MessengerViewModel = viewModel()
        // Keyed on currentTab, so each tab change cancels the running effect and starts a new one
        // with the new tab.
        LaunchedEffect(currentTab) {
            messengerLaunchEffect(messengerViewModel = messengerViewModel, currentTab = currentTab)
        }
        var showSavedMessages by remember { mutableStateOf(false) }
        var showWorkspace by remember { mutableStateOf(false) }
        var showGroupsChat by remember { mutableStateOf(false) }

        // The sheet is composed outside the configured branch, so it stays up even if isConfigured
        // turns false while it is open.
        if (showCreateSheet) {
            CreateAgentSheet(
                providers = uiState.agents,
                servers = settings.servers,
                onDismiss = remember { createSheetDismiss(showCreateSheet = { showCreateSheet = it }) },
                onConfirm = createAgentSheetConfirm(viewModel = viewModel, showCreateSheet = { showCreateSheet = it }, selectedAgent = { selectedAgent = it }),
            )
        }
        // Back closes overlays and sub-screens first, then returns to the agents tab
        BackHandler(uiState.isConfigured && (showGlobalWallpaper || showWorkspace || showSavedMessages || showGroupsChat || chatAgent != null || selectedAgent != null || currentTab != "agents")) {
            // screenData is the value read in this composition, not a live read at the moment back
            // is pressed.
            backHandlerAction(viewModel = viewModel, showGlobalWallpaper = { showGlobalWallpaper = it }, showWorkspace = { showWorkspace = it }, showSavedMessages = { showSavedMessages = it }, showGroupsChat = { showGroupsChat = it }, chatAgent = { chatAgent = it }, screenData = screenData, selectedAgent = { selectedAgent = it }, currentTab = { currentTab = it })
        }
        when {
            uiState.isConfigured -> {
                // Keyed on Unit, so this runs once each time the configured branch enters
                // composition, and again if isConfigured goes false and then true.
                LaunchedEffect(Unit) {
                    configuredLaunchEffect(activity = activity)
                }
                when {
                    // Branch order sets precedence. If several flags are true, only the first is
                    // shown: wallpaper, workspace, saved messages, groups, chat, agent actions,
                    // then tabs.
                    showGlobalWallpaper -> WallpaperView(mode = "global", viewModel = viewModel, isDarkTheme = isDarkTheme.value, onBack = remember { wallpaperDismiss(showGlobalWallpaper = { showGlobalWallpaper = it }) })
                    showWorkspace -> WorkspaceView(isDark = isDarkTheme.value, onClose = remember { workspaceDismiss(showWorkspace = { showWorkspace = it }) })
                    showSavedMessages -> SavedMessagesScreen(isDark = isDarkTheme.value, onClose = remember { savedMessagesDismiss(showSavedMessages = { showSavedMessages = it }) })
                    showGroupsChat -> GroupChatScreen(isDark = isDarkTheme.value, onClose = remember { groupsChatDismiss(showGroupsChat = { showGroupsChat = it }) })
                    chatAgent != null -> {
                        // A delegated var cannot be smart-cast, so a local copy is taken. The
                        // branch condition guarantees it is non-null here.
                        val activeChatAgent = chatAgent!!
                        val screenType = screenData["type"] as? String
                        // A missing or non-string "type" counts as not "chat", so any non-empty
                        // screenData without a type opens the sub-screen.
                        if (screenData.isNotEmpty() && screenType != "chat") {
                            // Not wrapped in remember, so a new callback is built on every
                            // recomposition and always captures the current agent.
                            AgentSubScreen(data = screenData, viewModel = viewModel, isDarkTheme = isDarkTheme.value, onBack = subScreenBack(viewModel = viewModel, activeChatAgent = activeChatAgent))
                        } else {
                            ChatScreen(agentName = activeChatAgent.name, viewModel = viewModel, isDarkTheme = isDarkTheme.value, onBack = chatBack(viewModel = viewModel, chatAgent = { chatAgent = it }))
                        }
                    }
                    selectedAgent != null -> {
                        // Same local copy as chatAgent above, for the same smart-cast reason.
                        val agent = selectedAgent!!
                        AgentActionsScreen(agent = agent, viewModel = viewModel, isDarkTheme = isDarkTheme.value, onBack = remember { agentActionsBack(selectedAgent = { selectedAgent = it }) }, onEditName = remember { agentActionsEdit(selectedAgent = { selectedAgent = it }) })
                    }
                    else -> {
                        // Remembered inside this branch, so the dialog flag is dropped and resets
                        // to false whenever an overlay or agent screen replaces the tab view.
                        var showManageServers by remember { mutableStateOf(false) }
                        if (showManageServers) {
                            AlertDialog(onDismissRequest = remember { manageServersDismiss(showManageServers = { showManageServers = it }) }, confirmButton = { manageServersConfirm(showManageServers = { showManageServers = it }) }, title = { manageServersTitle() }, text = { manageServersText(servers = settings.servers, viewModel = viewModel) })
                        }
                        // Any tab value other than the three named ones, including "agents", falls
                        // through to the agent list.
                        when (currentTab) {
                            "coding" -> {
                                CodingScreen(isDark = isDarkTheme.value, servers = settings.servers, currentTheme = themeColor.value, accentHex = accentColor.value, uiScale = uiScale, onBack = remember { codingBack(currentTab = { currentTab = it }) }, onAgentsTab = remember { codingTab(currentTab = { currentTab = it }) }, onMessengerTab = remember { codingTabTwo(currentTab = { currentTab = it }) })
                            }
                            "messenger" -> {
                                MessengerScreen(viewModel = messengerViewModel, isDark = isDarkTheme.value, onBack = remember { messengerBack(currentTab = { currentTab = it }) }, onAgentsTab = remember { messengerTab(currentTab = { currentTab = it }) }, onCodingTab = remember { messengerTabTwo(currentTab = { currentTab = it }) }, onWorkspace = remember { messengerWorkspace(showWorkspace = { showWorkspace = it }) }, onMessengerChats = remember { messengerHome(homeView = { homeView = it }, currentTab = { currentTab = it }) }, onSecretaryTab = remember { messengerHomeTwo(homeView = { homeView = it }, currentTab = { currentTab = it }) }, onSavedMessages = remember { messengerHomeThree(homeView = { homeView = it }, currentTab = { currentTab = it }) })
                            }
                            "secretary" -> {
                                SecretaryScreen(isDark = isDarkTheme.value, onBack = remember { secretaryBack(currentTab = { currentTab = it }) }, onAgentsTab = remember { secretaryTab(currentTab = { currentTab = it }) }, onCodingTab = remember { secretaryTabTwo(currentTab = { currentTab = it }) }, onSendMessage = secretarySend(messengerViewModel = messengerViewModel, currentTab = { currentTab = it }), onWorkspace = remember { secretaryWorkspace(showWorkspace = { showWorkspace = it }) }, onMessengerChats = remember { secretaryHome(homeView = { homeView = it }, currentTab = { currentTab = it }) }, onSecretaryTab = remember { secretaryHomeTwo(homeView = { homeView = it }, currentTab = { currentTab = it }) }, onSavedMessages = remember { secretaryHomeThree(homeView = { homeView = it }, currentTab = { currentTab = it }) })
                            }
                            else -> {
                                // homeView is passed as messengerTab, so the agent list follows
                                // the last home view chosen from the messenger or secretary
                                // screens.
                                AgentListScreen(uiState = uiState, connectionStatus = connectionStatus, isDarkTheme = isDarkTheme.value, themeColor = themeColor.value, accentHex = accentColor.value, edgeGlowEnabled = edgeGlowEnabled.value, uiScale = uiScale, onDismissError = settingsDismiss(settings = settings, isDarkTheme = { isDarkTheme.value = it }), onThemeChanged = settingsTheme(settings = settings, themeColor = { themeColor.value = it }), onAccentChanged = settingsAccent(settings = settings, accentColor = { accentColor.value = it }), onEdgeGlowChanged = settingsGlow(settings = settings, edgeGlowEnabled = { edgeGlowEnabled.value = it }), onScaleChanged = settingsScale(settings = settings), onTestConnection = settingsRefresh(activity = activity, viewModel = viewModel), onResetConfig = settingsReset(viewModel = viewModel), onSelectAgent = remember { agentSelect(chatAgent = { chatAgent = it }, selectedAgent = { selectedAgent = it }) }, onAddAgent = remember { agentCreate(showCreateSheet = { showCreateSheet = it }) }, onOpenAgent = agentOpen(viewModel = viewModel, selectedAgent = { selectedAgent = it }, chatAgent = { chatAgent = it }), onDeleteAgent = agentRemove(viewModel = viewModel), onRefresh = agentRename(viewModel = viewModel), serverUrl = settings.serverUrl, serverCount = uiState.serverCount, agentServerMap = viewModel.agentServerMap.value, onWallpaper = agentMessage(viewModel = viewModel), onManageServers = remember { agentManage(showManageServers = { showManageServers = it }) }, onOpenGlobalWallpaper = remember { agentWallpaper(showGlobalWallpaper = { showGlobalWallpaper = it }) }, onSetAgentServer = agentServer(viewModel = viewModel), apiFeedback = viewModel.feedback, onSavedMessages = remember { agentSaved(showSavedMessages = { showSavedMessages = it }) }, onWorkspace = remember { agentWorkspace(showWorkspace = { showWorkspace = it }) }, onGroupsChat = remember { agentGroups(showGroupsChat = { showGroupsChat = it }) }, onCodingTab = remember { agentTab(currentTab = { currentTab = it }) }, onMessengerTab = remember { agentTabTwo(currentTab = { currentTab = it }) }, onSecretaryTab = remember { agentTabThree(currentTab = { currentTab = it }) }, messengerTab = homeView, onMessengerChats = remember { agentHome(homeView = { homeView = it }) })
                            }
                        }
                    }
                }
            }
            else -> {
                // Runs once per entry into the unconfigured branch, mirroring the configured
                // effect above.
                LaunchedEffect(Unit) {
                    configLaunchEffect(activity = activity)
                }
                ConfigScreen(onSave = configBack(viewModel = viewModel))
            }
        }
    }
}
