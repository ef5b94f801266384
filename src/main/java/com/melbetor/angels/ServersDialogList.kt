/*
 * Composable list showing each configured server's name and URL, with a Connect button that hands
 * that server to the view model's selectServer. The caller supplies the list and view model at
 * construction and calls invoke from a composition. Clicking only forwards the server; any
 * connection work happens in the view model. An empty list shows one placeholder line instead of
 * rows.
 */
package com.melbetor.angels

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbetor.angels.data.ServerConfig
import com.melbetor.angels.ui.theme.gray500
import com.melbetor.angels.ui.theme.gray800
import com.melbetor.angels.viewmodel.AgentViewModel

class ServersDialogList(private val servers: List<ServerConfig>, private val viewModel: AgentViewModel) {
    @Composable
    operator fun invoke() {
        Column {
            // forEach does nothing on an empty list, so servers.last() below is never called on
            // one.
            servers.forEach { srv ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The text column takes the remaining width, which keeps the Connect button at
                    // the row's end.
                    Column(modifier = Modifier.weight(1f)) {
                        // A name that is empty or only whitespace falls back to the URL as the
                        // title.
                        Text(text = srv.name.ifBlank { srv.url }, fontSize = 14.sp)
                        Text(text = srv.url, color = gray500, fontSize = 11.sp)
                    }
                    TextButton(onClick = { viewModel.selectServer(srv) }) {
                        Text(text = "Connect", fontSize = 12.sp)
                    }
                }
                // Thin separator between entries, none after the last one
                if (srv != servers.last()) {
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(0.5.dp)
                            .background(gray800.copy(alpha = 0.3f)),
                    )
                }
            }
            if (servers.isEmpty()) {
                Text(text = "No servers configured", color = gray500, fontSize = 13.sp)
            }
        }
    }
}
