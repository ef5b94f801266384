/*
 * Shows an agent's link code on a black surface that fills the screen below the top bar.
 * QrCodeTextContent(data) builds the surface content from the response. A Refresh button in the
 * top bar asks the view model for the code again.
 */
package com.melbetor.angels.ui.screen.subscreens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.melbetor.angels.data.QrCodeResponse
import com.melbetor.angels.ui.screen.QrCodeTextContent
import com.melbetor.angels.ui.screen.TopBar
import com.melbetor.angels.ui.screen.subColors
import com.melbetor.angels.ui.theme.black
import com.melbetor.angels.viewmodel.AgentViewModel

/** The WhatsApp link code on black; Refresh polls the agent for it again. */
@Composable
fun QrCodeView(name: String, data: QrCodeResponse?, viewModel: AgentViewModel, isDarkTheme: Boolean = false, onBack: () -> Unit) {
    val c = subColors(isDarkTheme)
    Scaffold(topBar = {
        TopBar("WhatsApp QR — $name", isDarkTheme, onBack) {
            // Refresh only calls getQrCode. What is shown changes only when new data is passed to
            // this function.
            TextButton(onClick = { viewModel.getQrCode(name) }) { Text("Refresh", color = c.accent) }
        }
    }) { p ->
        Surface(Modifier.fillMaxSize().padding(p), color = black, content = QrCodeTextContent(data))
    }
}
