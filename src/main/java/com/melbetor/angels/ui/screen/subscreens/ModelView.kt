/*
 * Edits an agent's model settings. Five text states are seeded once from the server response, and
 * ModelViewColumnContent edits them through the holders it is given. Save in the top bar sends all
 * five together as one ModelRequest.
 */
package com.melbetor.angels.ui.screen.subscreens

import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import com.melbetor.angels.data.ModelRequest
import com.melbetor.angels.data.ModelResponse
import com.melbetor.angels.ui.screen.SubScreen
import com.melbetor.angels.ui.screen.TopBar
import com.melbetor.angels.ui.screen.subColors
import com.melbetor.angels.viewmodel.AgentViewModel

/** Provider, model, reasoning and base URL seeded from the server; the API key starts blank (blank keeps it). */
@Composable
fun ModelView(name: String, data: ModelResponse?, viewModel: AgentViewModel, isDarkTheme: Boolean = false, onBack: () -> Unit) {
    val c = subColors(isDarkTheme)
    // remember runs its initializer only on first composition, so a response that arrives later
    // does not refill the fields.
    val provider = remember { mutableStateOf(data?.provider ?: "") }
    val model = remember { mutableStateOf(data?.model ?: "") }
    // With no response, reasoning defaults to medium, one of the three options offered below.
    val reasoning = remember { mutableStateOf(data?.reasoning ?: "medium") }
    val baseUrl = remember { mutableStateOf(data?.baseUrl ?: "") }
    val apiKey = remember { mutableStateOf("") }
    val providerExpanded = remember { mutableStateOf(false) }
    val reasoningExpanded = remember { mutableStateOf(false) }
    Scaffold(topBar = {
        TopBar("Model — $name", isDarkTheme, onBack) {
            // Sends the five values in ModelRequest's order. The API key is sent exactly as typed,
            // so it stays blank unless the user entered one.
            TextButton(onClick = {
                viewModel.saveModel(name, ModelRequest(provider.value, model.value, reasoning.value, baseUrl.value, apiKey.value))
            }) { Text("Save", color = c.accent, fontWeight = FontWeight.Bold) }
        }
    }) { p ->
        SubScreen(isDarkTheme) {
            ModelViewColumnContent(
                p, c, providerExpanded, provider, model, reasoningExpanded, reasoning,
                listOf("low", "medium", "high"), baseUrl, apiKey,
            )
        }
    }
}
