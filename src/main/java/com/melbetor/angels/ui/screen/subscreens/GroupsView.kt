/*
 * Renders the group-chat setting for one agent as a card with a switch and a status line, all
 * driven by `data`. The switch holds no state of its own. A change is handed to
 * `AgentViewModel.saveGroups` for this `name`, and then `onBack` is called.
 */
package com.melbetor.angels.ui.screen.subscreens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbetor.angels.data.GroupsResponse
import com.melbetor.angels.ui.screen.SubScreen
import com.melbetor.angels.ui.screen.TopBar
import com.melbetor.angels.ui.screen.subColors
import com.melbetor.angels.ui.theme.green
import com.melbetor.angels.viewmodel.AgentViewModel

/**
 * Groups sub-screen. A single switch opens or closes group chats for the agent;
 * toggling it saves the setting and navigates back.
 */
@Composable
fun GroupsView(
    name: String,
    data: GroupsResponse?,
    viewModel: AgentViewModel,
    isDarkTheme: Boolean = false,
    onBack: () -> Unit
) {
    // A null `data` counts as closed. So before a response arrives, the switch shows off and the
    // status line reads disabled.
    val open = data?.open ?: false
    // `fg` is used for the headings and the label; `muted` is used for hints and the unchecked
    // track.
    val c = subColors(isDarkTheme)
    Scaffold(
        topBar = { TopBar("Groups — $name", isDarkTheme, onBack) }
    ) { padding ->
        SubScreen(isDarkTheme) {
            // Applying the Scaffold's padding keeps the card below the top bar instead of
            // underneath it.
            Column(modifier = Modifier.padding(padding)) {
                Card {
                    Column(
                        modifier = Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text("Group Chat Policy", color = c.fg, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        Spacer(modifier = Modifier.height(4.dp))
                        Text("Bot will respond only when @mentioned.", color = c.muted, fontSize = 12.sp)
                        Spacer(modifier = Modifier.height(12.dp))
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            Text("Enable groups:", color = c.fg, fontSize = 14.sp)
                            Spacer(modifier = Modifier.width(12.dp))
                            // `checked` comes only from `open`, so the switch moves only when new
                            // `data` is passed in. The callback saves `checked` under `name` first
                            // and only then calls `onBack`.
                            Switch(
                                checked = open,
                                onCheckedChange = { checked ->
                                    viewModel.saveGroups(name, checked)
                                    onBack()
                                },
                                colors = SwitchDefaults.colors(checkedTrackColor = green, uncheckedTrackColor = c.muted)
                            )
                        }
                        Spacer(modifier = Modifier.height(4.dp))
                        // The text and colour are keyed to the same `open` as the switch, so they
                        // always match it. For example, `open = true` gives "✓ Groups are open" in
                        // green.
                        Text(
                            if (open) "✓ Groups are open" else "○ Groups are disabled",
                            color = if (open) green else c.muted, fontSize = 12.sp
                        )
                    }
                }
            }
        }
    }
}
