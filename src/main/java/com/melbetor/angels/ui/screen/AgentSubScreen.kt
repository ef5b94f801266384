/*
 * Shows the agent sub-screen named by a map the view model supplies, handing each view the agent
 * name and the server's answer cast to the type that view expects. Feedback from the view model
 * appears as a snackbar and is cleared once the snackbar ends, so the same text can show again
 * later. The back handler and every view's back button call the same onBack. A Box overlays the
 * snackbar host on whichever view is drawn.
 */
package com.melbetor.angels.ui.screen

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.melbetor.angels.data.AllowlistResponse
import com.melbetor.angels.data.ChatSessionsResponse
import com.melbetor.angels.data.ContentResponse
import com.melbetor.angels.data.CronsResponse
import com.melbetor.angels.data.EmailResponse
import com.melbetor.angels.data.FeedResponse
import com.melbetor.angels.data.ForwardConfigResponse
import com.melbetor.angels.data.GroupsResponse
import com.melbetor.angels.data.LogsResponse
import com.melbetor.angels.data.MediaResponse
import com.melbetor.angels.data.ModelResponse
import com.melbetor.angels.data.PermissionsResponse
import com.melbetor.angels.data.PersonasResponse
import com.melbetor.angels.data.QrCodeResponse
import com.melbetor.angels.data.QueueResponse
import com.melbetor.angels.data.SessionContentResponse
import com.melbetor.angels.data.SessionsResponse
import com.melbetor.angels.data.TelegramAllowlistResponse
import com.melbetor.angels.data.TelegramGroupsResponse
import com.melbetor.angels.data.TelegramResponse
import com.melbetor.angels.data.ToolsResponse
import com.melbetor.angels.data.WhatsAppCloudResponse
import com.melbetor.angels.data.WhatsAppStatus
import com.melbetor.angels.feature.feed.FeedView
import com.melbetor.angels.feature.profile.EditProfileView
import com.melbetor.angels.feature.social.SocialForwardView
import com.melbetor.angels.feature.wallpaper.WallpaperView
import com.melbetor.angels.feature.whatsapp.WhatsAppCloudView
import com.melbetor.angels.ui.screen.subscreens.AllowlistView
import com.melbetor.angels.ui.screen.subscreens.ContentView
import com.melbetor.angels.ui.screen.subscreens.CronsView
import com.melbetor.angels.ui.screen.subscreens.EmailView
import com.melbetor.angels.ui.screen.subscreens.GroupsView
import com.melbetor.angels.ui.screen.subscreens.HermesUpdateView
import com.melbetor.angels.ui.screen.subscreens.LogsView
import com.melbetor.angels.ui.screen.subscreens.MediaView
import com.melbetor.angels.ui.screen.subscreens.ModelView
import com.melbetor.angels.ui.screen.subscreens.PermissionsView
import com.melbetor.angels.ui.screen.subscreens.PersonasView
import com.melbetor.angels.ui.screen.subscreens.QrCodeView
import com.melbetor.angels.ui.screen.subscreens.QueueView
import com.melbetor.angels.ui.screen.subscreens.SessionContentView
import com.melbetor.angels.ui.screen.subscreens.SessionsView
import com.melbetor.angels.ui.screen.subscreens.ShellView
import com.melbetor.angels.ui.screen.subscreens.TelegramAllowlistView
import com.melbetor.angels.ui.screen.subscreens.TelegramGroupsView
import com.melbetor.angels.ui.screen.subscreens.TelegramView
import com.melbetor.angels.ui.screen.subscreens.ToolsView
import com.melbetor.angels.ui.screen.subscreens.WhatsAppSessionChatView
import com.melbetor.angels.ui.screen.subscreens.WhatsAppToggleView
import com.melbetor.angels.viewmodel.AgentViewModel

/**
 * The agent sub-screen the view model asked for: data is its screenData, whose "type" picks the
 * view, "name" is the agent and "data" the server's answer. Back (the system one too) calls onBack,
 * which clears screenData. The view model's feedback shows as a snackbar.
 */
@Composable
fun AgentSubScreen(data: Map<String, Any?>, viewModel: AgentViewModel, isDarkTheme: Boolean, onBack: () -> Unit) {
    // A missing or non-string name becomes "".
    val name = data["name"] as? String ?: ""
    // The answer stays untyped here. Each branch casts it with as?, so a missing or mismatched
    // answer reaches the view as null instead of throwing.
    val value = data["data"]
    val feedback by viewModel.feedback.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    // showSnackbar suspends until the snackbar is dismissed, so clearFeedback runs afterwards. A
    // new feedback value restarts the effect and cancels the snackbar still showing.
    LaunchedEffect(feedback) {
        feedback?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.clearFeedback()
        }
    }
    // Catches system back for as long as this screen is composed.
    BackHandler(onBack = onBack)
    Box(Modifier.fillMaxSize()) {
        // type is matched against string literals, so an unknown or non-string type falls to the
        // empty scaffold. A few branches differ from the rest: content also reads "subtype",
        // whatsapp-session-chat reads "file" instead of the answer, feed takes no view model,
        // hermes-update gets the whole map, and wallpaper always passes "agent".
        when (data["type"]) {
            "logs" -> LogsView(name, value as? LogsResponse, viewModel, isDarkTheme, onBack)
            "model" -> ModelView(name, value as? ModelResponse, viewModel, isDarkTheme, onBack)
            "tools" -> ToolsView(name, value as? ToolsResponse, viewModel, isDarkTheme, onBack)
            "permissions" -> PermissionsView(name, value as? PermissionsResponse, viewModel, isDarkTheme, onBack)
            "content" -> ContentView(name, data["subtype"] as? String ?: "", value as? ContentResponse, viewModel, isDarkTheme, onBack)
            "crons" -> CronsView(name, value as? CronsResponse, viewModel, isDarkTheme, onBack)
            "queue" -> QueueView(name, value as? QueueResponse, viewModel, isDarkTheme, onBack)
            "personas" -> PersonasView(name, value as? PersonasResponse, viewModel, isDarkTheme, onBack)
            "media" -> MediaView(name, value as? MediaResponse, viewModel, isDarkTheme, onBack)
            "telegram" -> TelegramView(name, value as? TelegramResponse, viewModel, isDarkTheme, onBack)
            "telegram-allowlist" -> TelegramAllowlistView(name, value as? TelegramAllowlistResponse, viewModel, isDarkTheme, onBack)
            "telegram-groups" -> TelegramGroupsView(name, value as? TelegramGroupsResponse, viewModel, isDarkTheme, onBack)
            "groups" -> GroupsView(name, value as? GroupsResponse, viewModel, isDarkTheme, onBack)
            "allowlist" -> AllowlistView(name, value as? AllowlistResponse, viewModel, isDarkTheme, onBack)
            "whatsapp-toggle" -> WhatsAppToggleView(name, value as? WhatsAppStatus, viewModel, isDarkTheme, onBack)
            "qrcode" -> QrCodeView(name, value as? QrCodeResponse, viewModel, isDarkTheme, onBack)
            "whatsapp-cloud" -> WhatsAppCloudView(name, value as? WhatsAppCloudResponse, viewModel, isDarkTheme, onBack)
            "email" -> EmailView(name, value as? EmailResponse, viewModel, isDarkTheme, onBack)
            "social" -> SocialForwardView(name, value as? ForwardConfigResponse, viewModel, isDarkTheme, onBack)
            "feed" -> FeedView(name, value as? FeedResponse, isDarkTheme, onBack)
            "sessions" -> SessionsView(name, value as? SessionsResponse, viewModel, isDarkTheme, onBack)
            "session-content" -> SessionContentView(name, value as? SessionContentResponse, viewModel, isDarkTheme, onBack)
            "whatsapp-session-chat" -> WhatsAppSessionChatView(name, data["file"] as? String ?: "", viewModel, isDarkTheme, onBack)
            "chat-sessions" -> ChatSessionsView(name, value as? ChatSessionsResponse, viewModel, isDarkTheme, onBack)
            "hermes-update" -> HermesUpdateView(name, data, viewModel, isDarkTheme, onBack)
            "edit-profile" -> EditProfileView(name, viewModel, isDarkTheme, onBack)
            "wallpaper" -> WallpaperView("agent", viewModel, isDarkTheme, onBack)
            "shell" -> ShellView(name, viewModel, isDarkTheme, onBack)
            else -> Scaffold(topBar = { TopBar(name, isDarkTheme, onBack) }) { SubScreen(isDarkTheme) {} }
        }
        // Placed after the view so it draws on top, at the bottom centre.
        SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter))
    }
}
