/*
 * Renders an editor for an allowlist of Telegram user ids whose state the caller supplies as two
 * MutableState holders. The text field writes the draft into newItem, and the Add button moves its
 * trimmed value into items. Each card's close button filters its id back out of items. Both
 * composables replace the items list rather than mutating it, so anything reading that state
 * recomposes with the new list. An empty list is presented as "no restriction", and isEnabled only
 * decides whether the restriction hint is shown.
 */
package com.melbetor.angels.ui.screen.subscreens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbetor.angels.ui.screen.SubColors

/**
 * Keeps no state of its own. The list and the draft text live in the passed-in MutableState
 * holders, so the caller keeps them across recompositions and reads the edited allowlist back from
 * items.
 */
internal class TelegramAllowlistViewSubContent(
    private val contentPadding: PaddingValues,
    private val colors: SubColors,
    private val isEnabled: Boolean,
    private val items: MutableState<List<String>>,
    private val newItem: MutableState<String>,
) {
    /**
     * Declared on ColumnScope, so it must be called inside a Column. Its layout, including the
     * weight(1f) children below, belongs to the inner Column it creates here.
     */
    @Composable fun ColumnScope.Content() {
    Column(modifier = Modifier.fillMaxSize().padding(contentPadding).padding(16.dp)) {
        Text("Telegram allowed users", color = colors.muted, fontSize = 12.sp)
        // An empty list means no restriction at all. The "only these users" hint below appears
        // only when the list is non-empty and isEnabled is true.
        if (items.value.isEmpty()) {
            Spacer(modifier = Modifier.height(4.dp))
            Text("\u25cb All users allowed \u2014 no restrictions", color = colors.subtle, fontSize = 12.sp)
        } else if (isEnabled) {
            Spacer(modifier = Modifier.height(4.dp))
            Text("Only these Telegram users can talk to the bot", color = colors.subtle, fontSize = 11.sp)
        }
        Spacer(modifier = Modifier.height(8.dp))
        Text("Use /id command in the bot to discover your chat_id.", color = colors.subtle, fontSize = 10.sp)
        Spacer(modifier = Modifier.height(8.dp))

        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = newItem.value, onValueChange = { newItem.value = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text("User ID…") },
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = colors.fg,
                    unfocusedTextColor = colors.fg,
                    cursorColor = colors.fg,
                    focusedBorderColor = colors.fg,
                ),
            )
            Spacer(modifier = Modifier.width(8.dp))
            // The draft is trimmed and appended only when it is non-empty and not already listed,
            // so entering " 123 " and then "123" leaves one entry "123". The field is cleared even
            // when the id was a duplicate. The button is disabled for blank drafts, and the trim
            // check still keeps an empty string out of the list.
            Button(onClick = {
                val item = newItem.value.trim()
                if (item.isNotEmpty() && item !in items.value) items.value = items.value + item
                newItem.value = ""
            }, enabled = newItem.value.isNotBlank(), colors = ButtonDefaults.buttonColors(containerColor = colors.fg)) {
                Text("+ Add", color = colors.bg, fontSize = 12.sp)
            }
        }

        Spacer(modifier = Modifier.height(8.dp))

        if (items.value.isNotEmpty()) {
            // weight(1f) makes the list take the remaining height, which keeps the footer
            // pinned to the bottom. The empty-state Box below does the same.
            LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Rows follow list order, so adding an id places its card last and removing one
                // shifts the later cards up.
                items(items.value) { chatId ->
                    telegramAllowlistCardContent(colors, chatId, items)
                }
            }
        } else {
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                Text("Add user IDs above to restrict access", color = colors.muted, fontSize = 12.sp)
            }
        }

        // Always shown, whether the list or the empty-state Box fills the weighted area above it.
        Text("Leave empty to allow all Telegram users.", color = colors.subtle, fontSize = 11.sp)
    }
}


}

/** One allowed Telegram user id with its remove button. */
@Composable
internal fun telegramAllowlistCardContent(colors: SubColors, chatId: String, items: MutableState<List<String>>) {
                    Row(modifier = Modifier.fillMaxWidth().background(colors.surface).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("🆔", fontSize = 12.sp)
                        Spacer(modifier = Modifier.width(8.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(chatId, color = colors.fg, fontSize = 13.sp)
                            Text("Telegram User", color = colors.subtle, fontSize = 10.sp)
                        }
                        // Removal filters by value, so every entry equal to chatId is dropped.
                        // Since Add rejects duplicates, this normally removes exactly one row.
                        // Assigning a new list is what lets the state change reach the list in
                        // Content.
                        IconButton(onClick = { items.value = items.value.filter { it != chatId } }) {
                            Icon(Icons.Default.Close, contentDescription = "Remove", tint = colors.error, modifier = Modifier.size(12.dp))
                        }
                    }
}
