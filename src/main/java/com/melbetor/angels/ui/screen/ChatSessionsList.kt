package com.melbetor.angels.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbetor.angels.data.ChatSessionInfo
import com.melbetor.angels.viewmodel.AgentViewModel

@Composable
private fun ChatSessionsList(
    sessions: List<ChatSessionInfo>,
    name: String,
    viewModel: AgentViewModel,
    card: Color,
    subtle: Color,
    fg: Color,
    muted: Color,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Keys are session ids, so each card keeps its state when the list changes; LazyColumn
        // throws if two sessions share an id.
        items(sessions, key = { it.sessionId }) { session ->
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // The chat for name is cleared before the resume, so the resumed session
                        // starts from an empty chat; reversing these calls would wipe what the
                        // resume loads.
                        viewModel.clearChat(name)
                        viewModel.resumeSession(name, session.sessionId)
                    },
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = card),
            ) {
                Column(modifier = Modifier.padding(10.dp)) {
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = session.sessionId.take(16) + "…",
                            color = fg,
                            fontSize = 10.sp,
                            fontFamily = FontFamily.Monospace,
                            modifier = Modifier.padding(2.dp),
                        )
                        // The weighted spacer takes the free width and pushes the message count to
                        // the right edge.
                        Spacer(modifier = Modifier.weight(1f))
                        Text(
                            text = "${session.messageCount} msgs",
                            color = muted,
                            fontSize = 10.sp,
                        )
                    }
                    Spacer(modifier = Modifier.height(4.dp))
                    // Four decimals in the default locale, so the separator may be a comma; for
                    // example 0.01234 and 42 give "$0.0123  ·  42s".
                    Text(
                        text = "$${String.format("%.4f", session.totalCostUsd)}  ·  ${session.durationSecs}s",
                        color = muted,
                        fontSize = 10.sp,
                    )
                    // A blank preview (empty or whitespace only) drops both the spacer and the
                    // inner card.
                    if (session.preview.isNotBlank()) {
                        Spacer(modifier = Modifier.height(6.dp))
                        Card(
                            shape = RoundedCornerShape(6.dp),
                            colors = CardDefaults.cardColors(containerColor = subtle),
                        ) {
                            Text(
                                text = session.preview,
                                modifier = Modifier.padding(6.dp),
                                color = fg,
                                fontSize = 11.sp,
                                lineHeight = 14.sp,
                            )
                        }
                    }
                }
            }
        }
    }
}
