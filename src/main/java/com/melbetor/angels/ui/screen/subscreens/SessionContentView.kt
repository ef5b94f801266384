/*
 * Shows a session transcript as a lazy list of messages. Each message is drawn as its role, in
 * small bold muted text, above its content. There are no actions beyond the back button.
 */
package com.melbetor.angels.ui.screen.subscreens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbetor.angels.data.SessionContentResponse
import com.melbetor.angels.ui.screen.SubScreen
import com.melbetor.angels.ui.screen.TopBar
import com.melbetor.angels.ui.screen.subColors
import com.melbetor.angels.viewmodel.AgentViewModel

/** A session file's transcript, read-only. */
@Composable
fun SessionContentView(name: String, data: SessionContentResponse?, viewModel: AgentViewModel, isDarkTheme: Boolean = false, onBack: () -> Unit) {
    val c = subColors(isDarkTheme)
    Scaffold(topBar = { TopBar("Session — $name", isDarkTheme, onBack) }) { p ->
        SubScreen(isDarkTheme) {
            LazyColumn(Modifier.fillMaxSize().padding(p).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Null data gives an empty list with no placeholder text. Items have no keys, so
                // the list identifies them by position.
                items(data?.messages ?: emptyList()) { message ->
                    Column {
                        Text(message.role, color = c.muted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        Text(message.content, color = c.fg, fontSize = 13.sp)
                    }
                }
            }
        }
    }
}
