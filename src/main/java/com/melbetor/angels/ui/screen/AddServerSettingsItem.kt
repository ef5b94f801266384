/*
 * Adds the Add Server entry to the settings list. It emits a divider and then a row whose click
 * only calls the caller's onAddServerQr, so the pairing flow lives with the caller.
 */
package com.melbetor.angels.ui.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/* File: AddServerSettingsItem.kt
   Purpose: Renders and handles Add Server settings item behavior. */
@Composable
internal fun AddServerSettingsItem(
    divider: Color,
    isDarkTheme: Boolean,
    onAddServerQr: () -> Unit,
) {
    // The divider is emitted before the row, so it separates this entry from the previous one.
    SettingsDivider(divider)
    SettingsRow(
        icon = Icons.Filled.Add,
        title = "Add Server",
        subtitle = "Pair a server by QR code",
        isDarkTheme = isDarkTheme,
        onClick = onAddServerQr,
    )
}
