/*
 * Wraps the add-server QR scan in a callable object that starts the shared scanner with its own
 * prompt.
 */
package com.melbetor.angels.ui.screen

import android.content.Context
import android.content.Intent

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult

internal class ScanQrAddServerAction(
    val context: Context,
    val qrScanner: ManagedActivityResultLauncher<Intent, ActivityResult>
) {
    /**
     * Calling the instance starts the scan.
     */
    operator fun invoke() { launchQrScanner(context, qrScanner, "Scan QR code to add server") }
}
