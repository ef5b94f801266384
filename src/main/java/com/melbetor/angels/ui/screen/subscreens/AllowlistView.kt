/*
 * Edits one agent's WhatsApp allowlist as a local list of entries. The server text is split into
 * entries once, AllowlistViewColumnContent edits the list and the draft newItem, and Save joins
 * the entries with commas for saveAllowlist.
 */
package com.melbetor.angels.ui.screen.subscreens

import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import com.melbetor.angels.data.AllowlistResponse
import com.melbetor.angels.ui.screen.SubScreen
import com.melbetor.angels.ui.screen.TopBar
import com.melbetor.angels.ui.screen.subColors
import com.melbetor.angels.viewmodel.AgentViewModel

/** Phone numbers allowed to talk to the agent on WhatsApp; Save sends them comma-joined. */
@Composable
fun AllowlistView(name: String, data: AllowlistResponse?, viewModel: AgentViewModel, isDarkTheme: Boolean = false, onBack: () -> Unit) {
    val c = subColors(isDarkTheme)
    // remember has no key, so data that arrives after the first composition does not reseed the
    // list. A null response starts the list empty.
    val items = remember { mutableStateOf(splitList(data?.numbers ?: "")) }
    val newItem = remember { mutableStateOf("") }
    Scaffold(topBar = {
        TopBar("Allowlist — $name", isDarkTheme, onBack) {
            // Any separator read from the server comes back as commas on save. For example, "a;
            // b\nc" is saved as "a,b,c".
            TextButton(onClick = { viewModel.saveAllowlist(name, items.value.joinToString(",")) }) {
                Text("Save", color = c.accent, fontWeight = FontWeight.Bold)
            }
        }
    }) { p ->
        SubScreen(isDarkTheme) { AllowlistViewColumnContent(p, c, items, newItem) }
    }
}

/** The server stores a list as one string separated by commas, semicolons or new lines. */
internal fun splitList(text: String): List<String> = text.split(',', ';', '\n').map { it.trim() }.filter { it.isNotEmpty() }
