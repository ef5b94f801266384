/*
 * Edits who may talk to an agent's Telegram bot. The server's comma-separated users string is
 * split once into a remembered list, the sub-content adds and removes entries, and Save joins them
 * back.
 */
package com.melbetor.angels.ui.screen.subscreens

import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import com.melbetor.angels.data.TelegramAllowlistResponse
import com.melbetor.angels.ui.screen.SubScreen
import com.melbetor.angels.ui.screen.TopBar
import com.melbetor.angels.ui.screen.subColors
import com.melbetor.angels.viewmodel.AgentViewModel

/** Telegram user ids allowed to talk to the bot; Save sends them comma-joined. */
@Composable
fun TelegramAllowlistView(name: String, data: TelegramAllowlistResponse?, viewModel: AgentViewModel, isDarkTheme: Boolean = false, onBack: () -> Unit) {
    val c = subColors(isDarkTheme)
    // Keyless remember: data that arrives after the first composition does not refill the list.
    val items = remember { mutableStateOf(splitList(data?.users ?: "")) }
    val newItem = remember { mutableStateOf("") }
    Scaffold(topBar = {
        TopBar("Telegram allowlist — $name", isDarkTheme, onBack) {
            // Example: entries 4242 and 99 are sent as "4242,99"; an empty list sends an empty
            // string.
            TextButton(onClick = { viewModel.saveTelegramAllowlist(name, items.value.joinToString(",")) }) {
                Text("Save", color = c.accent, fontWeight = FontWeight.Bold)
            }
        }
    }) { p ->
        SubScreen(isDarkTheme) {
            // enabled falls back to false without data; items and newItem are the states the
            // sub-content reads and writes.
            with(TelegramAllowlistViewSubContent(p, c, data?.enabled ?: false, items, newItem)) { Content() }
        }
    }
}
