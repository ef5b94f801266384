/*
 * Shows the server's saved notes as cards and shares its state with the input row at the bottom.
 * Settings supplies the server URL and key, and a blank URL becomes null, which both helpers treat
 * as "no server". Each helper call builds a fresh AgentRepository. sendMessage turns an answer
 * marked unsuccessful into a failure. loadSavedMessages only ever replaces the whole list and
 * never merges into it.
 */
package com.melbetor.angels.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbetor.angels.data.AgentRepository
import com.melbetor.angels.data.SavedMessage
import com.melbetor.angels.data.SavedMessageCreateRequest
import com.melbetor.angels.data.SavedMessageCreateResponse
import com.melbetor.angels.data.Settings

/** The note the input row sends is the saved-message create request. */
internal typealias NoteVaultRequest = SavedMessageCreateRequest

/** Texts of the saved-messages screen. */
internal object SavedMessagesTexts {
    const val saved_my_note_placeholder = "Write a note…"
    /**
     * sendMessage uses this text when the server reports failure with a blank error.
     */
    const val saved_save_failed = "Could not save the note"
}

/**
 * Saved messages: the notes kept on the server, newest first, with an input row to add one. The
 * list loads once on entry and again after each note saved.
 */
@Composable
fun SavedMessagesScreen(isDark: Boolean, onClose: () -> Unit) {
    val context = LocalContext.current
    // Settings is built once per entry into composition and supplies the server URL and key for
    // the initial load and the input row.
    val settings = remember { Settings(context) }
    val scope = rememberCoroutineScope()
    val c = subColors(isDark)
    // The list, input text, sending flag and error are all passed to SavedMessagesInputRow, so the
    // row and this list read and write the same state.
    val messages = remember { mutableStateOf<List<SavedMessage>>(emptyList()) }
    val inputText = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    val errorMsg = remember { mutableStateOf<String?>(null) }

    // This runs once per entry into composition; a blank serverUrl becomes null, which makes
    // loadSavedMessages return at once and leaves the list empty.
    LaunchedEffect(Unit) { loadSavedMessages(settings.serverUrl.ifBlank { null }, settings.apiKey, messages) }

    Scaffold(
        topBar = { TopBar("Saved Messages", isDark, onClose) },
        bottomBar = { SavedMessagesInputRow(isDark, c.fg, inputText, scope, sending, errorMsg, settings, messages, c.muted) },
        containerColor = c.bg,
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(Spacing.md),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Any error is drawn as the first list item, above the notes, and stays until errorMsg
            // is set back to null.
            errorMsg.value?.let { error -> item { Text(error, color = c.error, fontSize = 13.sp) } }
            // Notes are keyed by id, which must be unique because LazyColumn rejects duplicate
            // keys.
            items(messages.value, key = { it.id }) { note ->
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = c.card),
                ) {
                    Column(Modifier.padding(Spacing.md)) {
                        Text(note.text, color = c.fg, fontSize = 14.sp)
                        // "2025-01-02T10:11:12Z" shows as "2025-01-02 10:11".
                        Text(note.createdAt.take(16).replace("T", " "), color = c.muted, fontSize = 11.sp)
                    }
                }
            }
        }
    }
}

/** Saves one note. No server, or an answer with success false, is a failure carrying the error. */
internal suspend fun sendMessage(
    baseUrl: String?,
    apiSecret: String,
    body: SavedMessageCreateRequest,
): Result<SavedMessageCreateResponse> {
    // Without a server the call fails at once, before any network request is made.
    if (baseUrl == null) return Result.failure(IllegalStateException("No server configured"))
    // error() throws inside mapCatching and becomes a failure whose message is the server's error
    // or, when that is blank, the default text; failures from the request itself pass through
    // unchanged.
    return AgentRepository(baseUrl, apiSecret).createSavedMessage(body).mapCatching { response ->
        if (!response.success) error(response.error.ifBlank { SavedMessagesTexts.saved_save_failed })
        response
    }
}

/** Loads the notes into [messages]; without a server, or on a failure, the list stays as it was. */
internal suspend fun loadSavedMessages(
    baseUrl: String?,
    apiSecret: String,
    messages: MutableState<List<SavedMessage>>,
) {
    if (baseUrl == null) return
    // On success the list is replaced wholesale by the returned messages, in the order the server
    // sends them.
    AgentRepository(baseUrl, apiSecret).getSavedMessages(200).onSuccess { messages.value = it.messages }
}
