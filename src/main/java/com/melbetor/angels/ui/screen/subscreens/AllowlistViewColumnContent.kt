/*
 * Renders an editor for a list of allowed phone numbers: a text field with an add button, then
 * either a scrolling list of entries with remove buttons or a hint when the list is empty. The
 * caller owns all the state in two MutableState holders, one for the list and one for the field
 * text, and every function here reads and writes only those. Reads go through the two accessors at
 * the bottom. Writes always assign a new list or string rather than mutating in place, so Compose
 * sees the change and redraws. Click and change handlers are built by small factory functions that
 * capture the state holders.
 */
package com.melbetor.angels.ui.screen.subscreens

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melbetor.angels.ui.screen.SubColors

/** Body of the allowlist sub screen: input row plus the list of allowed numbers. */
@Composable
internal fun ColumnScope.AllowlistViewColumnContent(
    padding: PaddingValues,
    colors: SubColors,
    items: MutableState<List<String>>,
    newItem: MutableState<String>,
) {
    // The caller's padding is applied first, then a fixed 16dp inset inside it.
    Column(modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp)) {
        Text("Allowed phone numbers", color = colors.muted, fontSize = 12.sp)
        // The same emptiness test also picks between the list and the centered hint further down,
        // so both empty-state messages appear together.
        if (allowlistItems(items).isEmpty()) {
            Spacer(Modifier.height(4.dp))
            Text("\u25cb All numbers allowed \u2014 no restrictions", color = colors.subtle, fontSize = 12.sp)
        }
        Spacer(Modifier.height(8.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the field all the row width left over after the button and spacer.
            OutlinedTextField(
                value = allowlistNewItem(newItem),
                onValueChange = AllowlistViewNewItemChange(newItem),
                modifier = Modifier.weight(1f),
                placeholder = { AllowlistViewPlaceholder(colors) },
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = colors.fg,
                    unfocusedTextColor = colors.fg,
                    focusedBorderColor = colors.fg,
                    cursorColor = colors.fg,
                ),
            )
            Spacer(Modifier.width(8.dp))
            // The button is disabled for empty or whitespace-only text. The click handler checks
            // this again and also rejects duplicates, which the button state does not reflect.
            Button(
                onClick = AllowlistViewAddClick(newItem, items),
                enabled = allowlistNewItem(newItem).isNotBlank(),
                colors = ButtonDefaults.buttonColors(containerColor = colors.fg),
            ) {
                AllowlistViewAddLabel(colors)
            }
        }
        Spacer(Modifier.height(8.dp))
        if (allowlistItems(items).isNotEmpty()) {
            // Both branches take weight(1f) in the column, so the footer text stays pinned to the
            // bottom whether or not the list is empty.
            LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                AllowlistViewItems(items, colors)
            }
        } else {
            Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.Center,
            ) {
                Text("Add numbers above to restrict access", color = colors.muted, fontSize = 12.sp)
            }
        }
        Text("Leave empty to allow all numbers", color = colors.subtle, fontSize = 11.sp)
    }
}

/**
 * Each keystroke is stored exactly as typed, spaces included. Trimming happens only when the entry
 * is added.
 */
private fun AllowlistViewNewItemChange(newItem: androidx.compose.runtime.MutableState<String>) =
    fun(it: String) { newItem.value = it }

@Composable
private fun AllowlistViewPlaceholder(colors: SubColors) {
    Text("+1234567890", color = colors.muted, fontSize = 13.sp)
}

private fun AllowlistViewAddClick(
    newItem: androidx.compose.runtime.MutableState<String>,
    items: androidx.compose.runtime.MutableState<List<String>>,
) = fun() {
    // Blank text is ignored. Text that trims to an entry already in the list adds nothing and stays
    // in the field. Otherwise the trimmed text is stored, so " +123 " becomes "+123".
    if (allowlistNewItem(newItem).isNotBlank() && allowlistNewItem(newItem).trim() !in allowlistItems(items)) {
        // New entries go at the end, so the list keeps the order they were added in. The field is
        // cleared only on a successful add.
        items.value = allowlistItems(items) + allowlistNewItem(newItem).trim()
        newItem.value = ""
    }
}

@Composable
private fun AllowlistViewAddLabel(colors: SubColors) {
    Text("+ Add", color = colors.bg, fontSize = 12.sp, fontWeight = FontWeight.Bold)
}

private fun LazyListScope.AllowlistViewItems(
    items: androidx.compose.runtime.MutableState<List<String>>,
    colors: SubColors,
) {
    // No key is passed, so rows are identified by their position in the list.
    this.items(allowlistItems(items)) { num ->
        AllowlistEntryContent(colors, num, items)
    }
}

/** One allowed number with its remove button. */
@Composable
internal fun AllowlistEntryContent(
    colors: SubColors,
    num: String,
    items: androidx.compose.runtime.MutableState<List<String>>,
) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(num, color = colors.fg, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
            // List minus an element removes only its first occurrence. For example, ["+1", "+2"] -
            // "+2" gives ["+1"]. Duplicates cannot come from the add button, but a list supplied
            // by the caller could contain them.
            Button(
                onClick = {
                    items.value = allowlistItems(items) - num
                },
                colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent),
                contentPadding = PaddingValues(0.dp),
            ) {
                Text("✕", color = colors.red, fontSize = 14.sp)
            }
        }
}

/**
 * Reading .value during composition subscribes the caller to changes, so both the list and the
 * button state update after each write.
 */
private fun allowlistItems(items: androidx.compose.runtime.MutableState<List<String>>) = items.value

private fun allowlistNewItem(newItem: androidx.compose.runtime.MutableState<String>) = newItem.value
