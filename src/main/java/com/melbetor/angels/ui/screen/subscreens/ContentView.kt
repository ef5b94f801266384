/*
 * Shows one agent file in a full-screen monospace editor and saves it as a whole. The text is
 * copied from data once into local state and edited there. Save sends name, subtype and the full
 * text to saveContent, and nothing is written before that.
 */
package com.melbetor.angels.ui.screen.subscreens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbetor.angels.data.ContentResponse
import com.melbetor.angels.ui.screen.SubScreen
import com.melbetor.angels.ui.screen.TopBar
import com.melbetor.angels.ui.screen.fieldColors
import com.melbetor.angels.ui.screen.subColors
import com.melbetor.angels.viewmodel.AgentViewModel

/** Text editor for the agent's env or soul file; subtype ("env" or "soul") picks which one Save writes. */
@Composable
fun ContentView(name: String, subtype: String, data: ContentResponse?, viewModel: AgentViewModel, isDarkTheme: Boolean = false, onBack: () -> Unit) {
    val c = subColors(isDarkTheme)
    // A null response or null content starts the editor empty. Because remember has no key, a
    // response that arrives later does not replace what is already in the field.
    val text = remember { mutableStateOf(data?.content ?: "") }
    Scaffold(topBar = {
        TopBar("${subtype.replaceFirstChar { it.uppercase() }} — $name", isDarkTheme, onBack) {
            TextButton(onClick = { viewModel.saveContent(name, subtype, text.value) }) {
                Text("Save", color = c.accent, fontWeight = FontWeight.Bold)
            }
        }
    }) { p ->
        SubScreen(isDarkTheme) {
            // The Scaffold padding p is applied first so the editor clears the top bar, then a
            // 12.dp inset. fillMaxSize lets the field take the whole remaining area.
            OutlinedTextField(
                text.value, { text.value = it }, Modifier.fillMaxSize().padding(p).padding(12.dp),
                textStyle = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 13.sp),
                colors = fieldColors(isDarkTheme),
            )
        }
    }
}
