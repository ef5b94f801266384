/*
 * Adds the Scan QR entry to the settings list. It emits a divider and then a row whose click only
 * calls the caller's onScanQr, so the session authorization is handled elsewhere.
 */
package com.melbetor.angels.ui.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/* File: ScanQrSettingsItem.kt
   Purpose: Renders the QR web session settings row. */
@Composable
internal fun ScanQrSettingsItem(
    divider: Color,
    isDarkTheme: Boolean,
    onScanQr: () -> Unit,
) {
    // The divider comes first so that it sits between this row and the one before it.
    SettingsDivider(divider)
    SettingsRow(
        icon = Icons.Filled.QrCode2,
        title = "Scan QR",
        subtitle = "Authorize a web session",
        isDarkTheme = isDarkTheme,
        onClick = onScanQr,
    )
}
