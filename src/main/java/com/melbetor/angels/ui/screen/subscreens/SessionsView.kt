/*
 * Renders an agent's session files from the response it is given, one card per file, and sends
 * every action to the view model. A tap chooses the call by the file's kind: a WhatsApp session
 * opens as a chat, and anything else has its content fetched. Each row remembers its own delete
 * flag inside its keyed item, and the screen keeps one flag for clearing everything. The dialogs
 * only call the view model and close, so the list changes only when new data arrives.
 */
package com.melbetor.angels.ui.screen.subscreens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbetor.angels.data.SessionsResponse
import com.melbetor.angels.ui.screen.ConfirmationDialog
import com.melbetor.angels.ui.screen.SubScreen
import com.melbetor.angels.ui.screen.TopBar
import com.melbetor.angels.ui.screen.subColors
import com.melbetor.angels.viewmodel.AgentViewModel

/**
 * The agent's session files. A tap opens a WhatsApp chat as a chat (read and send), any other file
 * as a transcript. Delete and "Clear all" ask first.
 */
@Composable
fun SessionsView(name: String, data: SessionsResponse?, viewModel: AgentViewModel, isDarkTheme: Boolean = false, onBack: () -> Unit) {
    val c = subColors(isDarkTheme)
    // A null response is treated as an empty list: the "No sessions." row shows and Clear all is
    // disabled.
    val sessions = data?.sessions ?: emptyList()
    val showClear = remember { mutableStateOf(false) }
    Scaffold(topBar = {
        TopBar("Sessions — $name", isDarkTheme, onBack) {
            TextButton(onClick = { showClear.value = true }, enabled = sessions.isNotEmpty()) { Text("Clear all", color = c.accent) }
        }
    }) { p ->
        SubScreen(isDarkTheme) {
            LazyColumn(Modifier.fillMaxSize().padding(p).padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                if (sessions.isEmpty()) item { Text("No sessions.", color = c.muted, fontSize = 13.sp) }
                // Keys are file names, so each row's remembered delete flag stays with its file as
                // rows come and go. Names must be unique, since LazyColumn rejects duplicate keys.
                items(sessions, key = { it.name }) { session ->
                    val isWhatsAppChat = session.kind == "whatsapp"
                    val showDelete = remember { mutableStateOf(false) }
                    Card(
                        Modifier.fillMaxWidth().clickable {
                            // The kind must equal "whatsapp" exactly, case included. In both calls
                            // the file name identifies the session.
                            if (isWhatsAppChat) viewModel.openWhatsAppSessionChat(name, session.name)
                            else viewModel.fetchSessionContent(name, session.name)
                        },
                        shape = RoundedCornerShape(6.dp),
                        colors = CardDefaults.cardColors(containerColor = c.surface),
                    ) {
                        // SessionsCardContent returns a lambda over the card's column scope,
                        // invoked with this. It gets showDelete so its delete control can raise
                        // the dialog below. A blank display name falls back to the file name, and
                        // the detail line reads like "notes.jsonl · <modified> · 2048 B".
                        SessionsCardContent(
                            isWhatsAppChat, c.muted, c.subtle, "${session.name} · ${session.modified} · ${session.size} B",
                            session.displayName.ifBlank { session.name }, c.fg, showDelete,
                        )(this)
                    }
                    // Confirm deletes that one file by name and closes the dialog; dismiss only
                    // closes it.
                    if (showDelete.value) {
                        ConfirmationDialog(
                            "Delete session", "Delete ${session.name}?",
                            onConfirm = { viewModel.deleteSessionFile(name, session.name); showDelete.value = false },
                            onDismiss = { showDelete.value = false },
                            isDarkTheme = isDarkTheme,
                        )
                    }
                }
            }
        }
    }
    // Confirm clears every session of the agent and closes the dialog.
    if (showClear.value) {
        ConfirmationDialog(
            "Clear sessions", "Delete every session file of $name?",
            onConfirm = { viewModel.clearSessions(name); showClear.value = false },
            onDismiss = { showClear.value = false },
            isDarkTheme = isDarkTheme,
        )
    }
}
