package com.melbetor.angels.ui.home

import android.os.Looper
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.melbetor.angels.ChangeAccentColor
import com.melbetor.angels.ChangeEdgeGlow
import com.melbetor.angels.ChangeThemeColor
import com.melbetor.angels.ChangeUiScale
import com.melbetor.angels.CreateAgentAction
import com.melbetor.angels.MainActivityOnCreate16
import com.melbetor.angels.StubServer
import com.melbetor.angels.ToggleDarkTheme
import com.melbetor.angels.data.Agent
import com.melbetor.angels.data.ServerConfig
import com.melbetor.angels.data.Settings
import com.melbetor.angels.ui.screen.AgentActionsScreen
import com.melbetor.angels.ui.screen.AgentListScreen
import com.melbetor.angels.ui.screen.CreateAgentSheet
import com.melbetor.angels.viewmodel.AgentViewModel
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/**
 * The home screens wired as MainActivityContent wires them: the list with its four views, the
 * create sheet, the actions screen of the selected agent and the servers dialog.
 */
@Composable
fun HomeUnderTest(settings: Settings, startView: String = "agents") {
    // Built from the current application: the default factory keeps the first test's one.
    val viewModel: AgentViewModel = viewModel { AgentViewModel(this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY]!!) }
    val uiState by viewModel.uiState.collectAsState()
    val connectionStatus by viewModel.connectionStatus.collectAsState()
    val agentServerMap by viewModel.agentServerMap.collectAsState()
    val isDarkTheme = remember { mutableStateOf(settings.darkTheme) }
    val themeColor = remember { mutableStateOf(settings.themeColor) }
    val accentColor = remember { mutableStateOf(settings.accentColor) }
    val edgeGlow = remember { mutableStateOf(settings.edgeGlowEnabled) }
    val homeView = remember { mutableStateOf(startView) }
    val showCreateSheet = remember { mutableStateOf(false) }
    val showServers = remember { mutableStateOf(false) }
    val selectedAgent = remember { mutableStateOf<Agent?>(null) }
    if (showCreateSheet.value) {
        CreateAgentSheet(uiState.agents, settings.servers, { showCreateSheet.value = false }, CreateAgentAction(viewModel, showCreateSheet, selectedAgent))
    }
    if (showServers.value) {
        AlertDialog({ showServers.value = false }, confirmButton = { TextButton({ showServers.value = false }) { Text("Close") } }, text = { MainActivityOnCreate16(settings.servers, viewModel)() })
    }
    val agent = selectedAgent.value
    if (agent != null) {
        AgentActionsScreen(agent, viewModel, isDarkTheme.value, { selectedAgent.value = null }, { selectedAgent.value = it })
        return
    }
    AgentListScreen(
        uiState, connectionStatus, isDarkTheme.value, themeColor.value, accentColor.value, edgeGlow.value, settings.uiScale,
        ToggleDarkTheme(settings, isDarkTheme), ChangeThemeColor(settings, themeColor), ChangeAccentColor(settings, accentColor),
        ChangeEdgeGlow(settings, edgeGlow), ChangeUiScale(settings), { viewModel.refreshAgents() }, { viewModel.clearConfig() },
        { selectedAgent.value = it }, { showCreateSheet.value = true }, {}, { viewModel.removeAgent(it) }, { viewModel.refreshAgents() },
        settings.serverUrl, uiState.serverCount, agentServerMap, {}, { showServers.value = true }, {},
        { url, key -> viewModel.addServer(url, key) }, viewModel.feedback, {}, {}, {}, {}, {}, {},
        homeView.value, { homeView.value = it },
    )
}

fun Settings.useServers(vararg servers: StubServer) {
    this.servers = servers.mapIndexed { i, s -> ServerConfig("s$i", s.url, StubServer.KEY, "server$i") }
}

/** Waits for [done], moving the looper clock on so the app's delays (polling, reload after an action) run. */
fun ComposeContentTestRule.await(done: () -> Boolean) = waitUntil(20_000) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
    done()
}

fun ComposeContentTestRule.waitForText(text: String, substring: Boolean = false) =
    await { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

fun ComposeContentTestRule.waitForNoText(text: String) = await { onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

/** One call to the stand-in, as another client would make it; answers the body. */
fun StubServer.call(method: String, path: String, body: String? = null): String {
    val connection = URL("$url/$path").openConnection() as HttpURLConnection
    connection.requestMethod = method
    connection.setRequestProperty("Authorization", "Bearer ${StubServer.KEY}")
    if (body != null) {
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(body.toByteArray()) }
    }
    return connection.inputStream.bufferedReader().use { it.readText() }
}
