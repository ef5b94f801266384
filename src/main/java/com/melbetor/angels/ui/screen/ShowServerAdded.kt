/*
 * Registers the scanned server through onAddServer with the URL and second value, then confirms
 * with a snackbar.
 */
package com.melbetor.angels.ui.screen

import androidx.compose.material3.SnackbarHostState

suspend fun showServerAdded(
    onAddServer: (String, String) -> Unit,
    scannedUrl: String,
    second: String,
    snackbarHostState: SnackbarHostState,
) {
    onAddServer(scannedUrl, second)
    snackbarHostState.showSnackbar("✅ Server added")
}
