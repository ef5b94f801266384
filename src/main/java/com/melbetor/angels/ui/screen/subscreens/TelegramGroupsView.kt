/*
 * Shows one switch deciding whether an agent answers when mentioned in Telegram groups. The switch
 * has no local state: checked comes straight from data, so a tap saves the new value and closes
 * the screen instead of redrawing.
 */
package com.melbetor.angels.ui.screen.subscreens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbetor.angels.data.TelegramGroupsResponse
import com.melbetor.angels.ui.screen.SubScreen
import com.melbetor.angels.ui.screen.TopBar
import com.melbetor.angels.ui.screen.subColors
import com.melbetor.angels.ui.theme.green
import com.melbetor.angels.viewmodel.AgentViewModel

/** Like GroupsView, for Telegram groups: the switch saves the new value and leaves. */
@Composable
fun TelegramGroupsView(name: String, data: TelegramGroupsResponse?, viewModel: AgentViewModel, isDarkTheme: Boolean = false, onBack: () -> Unit) {
    // Missing data reads as off, so a tap then saves true.
    val open = data?.open ?: false
    val c = subColors(isDarkTheme)
    Scaffold(topBar = { TopBar("Telegram groups — $name", isDarkTheme, onBack) }) { padding ->
        SubScreen(isDarkTheme) {
            Card(Modifier.padding(padding).padding(12.dp)) {
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Answer in Telegram groups (when @mentioned)", color = c.fg, fontSize = 14.sp, modifier = Modifier.weight(1f))
                    // Nothing here stores the tap. Without onBack the switch would keep showing
                    // the old value until fresh data was passed in.
                    Switch(
                        checked = open,
                        onCheckedChange = { checked -> viewModel.saveTelegramGroups(name, checked); onBack() },
                        colors = SwitchDefaults.colors(checkedTrackColor = green, uncheckedTrackColor = c.muted),
                    )
                }
            }
        }
    }
}
