/*
 * Shows an agent's logs in a Scaffold whose top bar holds the text-size actions. One remembered
 * fontSize state is shared by two parts: LogsViewTopBarActions, which gets the holder to change
 * it, and LogsViewSurface, which draws the log text at that size.
 */
package com.melbetor.angels.ui.screen.subscreens

import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.melbetor.angels.data.LogsResponse
import com.melbetor.angels.ui.screen.SubScreen
import com.melbetor.angels.ui.screen.TopBar
import com.melbetor.angels.ui.screen.subColors
import com.melbetor.angels.viewmodel.AgentViewModel

/**
 * The agent's log tail (loaded by doAction "logs"), with A−/A+ to size the text between 8 and 32 sp.
 * The parts are called through their own invoke: passed as function values they fail at run time
 * (the Compose compiler gives classes with a composable function supertype no erased bridge).
 */
@Composable
fun LogsView(name: String, data: LogsResponse?, viewModel: AgentViewModel, isDarkTheme: Boolean = false, onBack: () -> Unit) {
    val c = subColors(isDarkTheme)
    // Text size in sp, starting at 12.
    val fontSize = remember { mutableStateOf(12) }
    // A null response or null logs falls back to an empty string, so the surface always gets text
    // to draw.
    Scaffold(topBar = { TopBar("Logs — $name", isDarkTheme, onBack, actions = { LogsViewTopBarActions(fontSize, c)(this) }) }) { p ->
        SubScreen(isDarkTheme) { LogsViewSurface(p, c, data?.logs ?: "", fontSize)(this) }
    }
}
