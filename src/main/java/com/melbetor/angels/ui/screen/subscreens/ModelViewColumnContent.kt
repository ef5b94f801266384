/*
 * Renders a settings form for picking a model provider, model name, reasoning level, base URL and
 * API key, stacked in one column. Each control reads and writes a MutableState passed in by the
 * caller, so edits reach the caller's state directly and nothing is returned. Both pickers work
 * the same way: a read-only text field anchors an exposed dropdown, and clicking an item stores
 * that choice and closes the menu by clearing its expanded flag. The three free-text fields copy
 * every keystroke into their state unchanged.
 */
package com.melbetor.angels.ui.screen.subscreens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbetor.angels.ui.screen.SubColors
import com.melbetor.angels.ui.screen.fieldColors

/**
 * All state is owned by the caller. This function writes provider, model, reasoning, baseUrl, apiKey
 * and the two expanded flags.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ColumnScope.ModelViewColumnContent(
    padding: PaddingValues,
    colors: SubColors,
    providerExpanded: MutableState<Boolean>,
    provider: MutableState<String>,
    model: MutableState<String>,
    reasoningExpanded: MutableState<Boolean>,
    reasoning: MutableState<String>,
    reasoningOptions: List<String>,
    baseUrl: MutableState<String>,
    apiKey: MutableState<String>,
) {
    // The caller's padding is applied first and a fixed 16 dp inset is added inside it, so the two
    // add up. spacedBy(8.dp) puts 8 dp between every label and its control.
    Column(
        modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("Provider", color = colors.muted, fontSize = 11.sp)
        // Each tap flips providerExpanded. The field is read-only, so provider changes only through
        // a menu item.
        ExposedDropdownMenuBox(
            expanded = providerExpanded.value,
            onExpandedChange = { providerExpanded.value = !providerExpanded.value }
        ) {
            // menuAnchor ties the dropdown's position and width to this field, so the menu opens
            // directly under it.
            OutlinedTextField(
                value = provider.value,
                onValueChange = {}, readOnly = true,
                modifier = Modifier.menuAnchor().fillMaxWidth(),
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = providerExpanded.value) },
                singleLine = true, colors = fieldColors(false)
            )
            // onDismissRequest fires on an outside tap or a back press. It only closes the menu,
            // so provider keeps its previous value.
            ExposedDropdownMenu(
                expanded = providerExpanded.value,
                onDismissRequest = { providerExpanded.value = false },
                modifier = Modifier.background(colors.dropdown)
            ) {
                // Builds one item per entry of MODEL_PROVIDERS, in list order. A click stores that
                // string as provider and closes the menu in the same handler. If the list is
                // empty, the menu opens with no items.
                MODEL_PROVIDERS.forEach { option ->
                    DropdownMenuItem(
                        text = { Text(option, color = colors.dropdownText, fontSize = 13.sp) },
                        onClick = { provider.value = option; providerExpanded.value = false }
                    )
                }
            }
        }

        Text("Model", color = colors.muted, fontSize = 11.sp)
        // Stores each edit exactly as typed. An empty or untrimmed model name reaches the caller
        // unchanged.
        OutlinedTextField(
            value = model.value, onValueChange = { model.value = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("e.g. gpt-4o", color = colors.placeholder, fontSize = 13.sp) },
            singleLine = true, colors = fieldColors()
        )

        Text("Reasoning", color = colors.muted, fontSize = 11.sp)
        // Uses the same toggle pattern as the provider box, but is driven by its own
        // reasoningExpanded flag, separate from providerExpanded.
        ExposedDropdownMenuBox(
            expanded = reasoningExpanded.value,
            onExpandedChange = { reasoningExpanded.value = !reasoningExpanded.value }
        ) {
            // Displays whatever reasoning.value holds, even a value missing from reasoningOptions,
            // because nothing here checks membership.
            OutlinedTextField(
                value = reasoning.value,
                onValueChange = {}, readOnly = true,
                modifier = Modifier.menuAnchor().fillMaxWidth(),
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = reasoningExpanded.value) },
                singleLine = true, colors = fieldColors(false)
            )
            ExposedDropdownMenu(
                expanded = reasoningExpanded.value,
                onDismissRequest = { reasoningExpanded.value = false },
                modifier = Modifier.background(colors.dropdown)
            ) {
                // Unlike the provider list, these options come from the caller. The item text
                // colors are also set explicitly through MenuDefaults.itemColors.
                reasoningOptions.forEach { level ->
                    DropdownMenuItem(
                        text = { Text(level, color = colors.dropdownText, fontSize = 13.sp) },
                        onClick = { reasoning.value = level; reasoningExpanded.value = false },
                        colors = MenuDefaults.itemColors(
                            textColor = colors.dropdownText, disabledTextColor = colors.dropdownDisabled
                        )
                    )
                }
            }
        }

        Text("Base URL", color = colors.muted, fontSize = 11.sp)
        // Stores the URL as typed. No format check or trimming happens here.
        OutlinedTextField(
            value = baseUrl.value, onValueChange = { baseUrl.value = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("https://api.example.com/v1", color = colors.placeholder, fontSize = 13.sp) },
            singleLine = true, colors = fieldColors()
        )

        // This function only stores the typed text. Keeping the current key when the field is left
        // blank is up to whatever code reads apiKey.
        Text("API Key (leave blank to keep current)", color = colors.muted, fontSize = 11.sp)
        OutlinedTextField(
            value = apiKey.value, onValueChange = { apiKey.value = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("sk-...", color = colors.placeholder, fontSize = 13.sp) },
            singleLine = true, colors = fieldColors()
        )
    }
}
