/*
 * Shows one WhatsApp session file as chat bubbles and lets the user post into it. Messages and the
 * sending flag are view-model flows collected as state, so the list and the button redraw on each
 * update; the only local state is the draft. Send passes name, file and draft to the view model
 * and clears the field at once, whatever the result.
 */
package com.melbetor.angels.ui.screen.subscreens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbetor.angels.ui.screen.SubScreen
import com.melbetor.angels.ui.screen.TopBar
import com.melbetor.angels.ui.screen.fieldColors
import com.melbetor.angels.ui.screen.subColors
import com.melbetor.angels.viewmodel.AgentViewModel

/**
 * A WhatsApp session as a chat: the contact's messages on the left, the agent's ("assistant") on
 * the right. Send posts as the agent into the session file.
 */
@Composable
fun WhatsAppSessionChatView(name: String, file: String, viewModel: AgentViewModel, isDarkTheme: Boolean = false, onBack: () -> Unit) {
    val c = subColors(isDarkTheme)
    val messages by viewModel.whatsappSessionMessages.collectAsState()
    // While the view model reports a send in progress, Send stays disabled.
    val sending by viewModel.whatsappSessionSending.collectAsState()
    val draft = remember { mutableStateOf("") }
    Scaffold(topBar = { TopBar("WhatsApp — $file", isDarkTheme, onBack) }) { p ->
        SubScreen(isDarkTheme) {
            // weight(1f) gives the list the height left above the input row.
            LazyColumn(Modifier.weight(1f).padding(p).padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Keyed by message id, so ids must be unique within the session.
                items(messages, key = { it.id }) { message ->
                    val mine = message.role == "assistant"
                    // Any role other than "assistant", a missing one included, is drawn on the
                    // left.
                    Box(Modifier.fillMaxWidth(), contentAlignment = if (mine) Alignment.CenterEnd else Alignment.CenterStart) {
                        // Bubbles are capped at 300 dp wide. The agent's bubbles use the card
                        // colour and the contact's use the surface colour.
                        Text(
                            message.content, color = c.fg, fontSize = 14.sp,
                            modifier = Modifier.widthIn(max = 300.dp)
                                .background(if (mine) c.card else c.surface, RoundedCornerShape(10.dp)).padding(10.dp),
                        )
                    }
                }
            }
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    draft.value, { draft.value = it }, Modifier.weight(1f), singleLine = true,
                    placeholder = { Text("Message", color = c.subtle) }, colors = fieldColors(isDarkTheme),
                )
                // The draft is passed untrimmed, and the field is cleared as soon as the call
                // returns.
                Button(
                    onClick = { viewModel.sendWhatsAppSessionMessage(name, file, draft.value); draft.value = "" },
                    enabled = draft.value.isNotBlank() && !sending,
                    modifier = Modifier.padding(start = 8.dp),
                ) { Text("Send") }
            }
        }
    }
}
