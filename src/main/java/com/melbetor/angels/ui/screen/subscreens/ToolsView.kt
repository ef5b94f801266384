/*
 * ToolsView hands the disabled list from data to ToolsViewSubScreenContent, which draws the header
 * and one card per toolset using the two helpers here. Switches hold no local state: checked is
 * computed from the server's list, so a change is saved and the screen closed at once.
 */
package com.melbetor.angels.ui.screen.subscreens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbetor.angels.data.ToolsResponse
import com.melbetor.angels.ui.screen.SubColors
import com.melbetor.angels.ui.screen.SubScreen
import com.melbetor.angels.ui.screen.TopBar
import com.melbetor.angels.ui.screen.subColors
import com.melbetor.angels.viewmodel.AgentViewModel

/** One switch per toolset in ALL_TOOLSETS; a toolset is on unless the server lists it as disabled. */
@Composable
fun ToolsView(name: String, data: ToolsResponse?, viewModel: AgentViewModel, isDarkTheme: Boolean = false, onBack: () -> Unit) {
    val c = subColors(isDarkTheme)
    Scaffold(topBar = { TopBar("Tools — $name", isDarkTheme, onBack) }) { p ->
        SubScreen(isDarkTheme) { ToolsViewSubScreenContent(p, c, data?.disabledToolsets ?: emptyList(), viewModel, name, onBack)(this) }
    }
}

@Composable
internal fun ToolsViewHeader(colors: SubColors) {
    Text("Toolsets", color = colors.muted, fontSize = 12.sp, modifier = Modifier.padding(bottom = 4.dp))
}

/** A switch saves the toolset's new state and leaves the screen, as GroupsView does. */
@Composable
internal fun ToolsViewCardContent(
    colors: SubColors, label: String, isDisabled: Boolean,
    viewModel: AgentViewModel, name: String, key: String, onBack: () -> Unit,
) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = colors.fg, fontSize = 14.sp, modifier = Modifier.weight(1f))
        // checked is the inverse of isDisabled, and the callback passes the new checked state with
        // the key. Switching Cron Jobs off calls saveTools(name, "cronjob", false), as the toolset
        // test expects.
        Switch(checked = !isDisabled, onCheckedChange = { viewModel.saveTools(name, key, it); onBack() })
    }
}
