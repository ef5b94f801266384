/*
 * Shows an agent's WhatsApp channel state in a card, with three buttons that send actions to the
 * view model. The card reads data alone, taking missing fields as disabled, unpaired and an empty
 * status, so it changes only when new data is passed in.
 */
package com.melbetor.angels.ui.screen.subscreens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melbetor.angels.data.WhatsAppStatus
import com.melbetor.angels.feature.whatsapp.WhatsAppStatusContent
import com.melbetor.angels.ui.screen.SubScreen
import com.melbetor.angels.ui.screen.TopBar
import com.melbetor.angels.ui.screen.subColors
import com.melbetor.angels.viewmodel.AgentViewModel

/** WhatsApp channel state with start/stop (which refetch it) and "Link" (the pairing QR). */
@Composable
fun WhatsAppToggleView(name: String, data: WhatsAppStatus?, viewModel: AgentViewModel, isDarkTheme: Boolean = false, onBack: () -> Unit) {
    val c = subColors(isDarkTheme)
    Scaffold(topBar = { TopBar("WhatsApp — $name", isDarkTheme, onBack) }) { p ->
        SubScreen(isDarkTheme) {
            Card(Modifier.padding(p).padding(12.dp)) {
                WhatsAppStatusContent(c, data?.enabled ?: false, data?.paired ?: false, data?.status ?: "")
            }
            Row(Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each action name goes to doAction unchanged; "qr" is the action behind Link.
                OutlinedButton(onClick = { viewModel.doAction(name, "whatsapp-start") }) { Text("Start") }
                OutlinedButton(onClick = { viewModel.doAction(name, "whatsapp-stop") }) { Text("Stop") }
                OutlinedButton(onClick = { viewModel.doAction(name, "qr") }) { Text("Link (QR)") }
            }
        }
    }
}
