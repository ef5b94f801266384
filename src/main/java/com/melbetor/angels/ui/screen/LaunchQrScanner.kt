/*
 * Builds a zxing scan intent for QR codes and hands it to a Compose activity-result launcher
 * instead of starting the scan directly.
 */
package com.melbetor.angels.ui.screen

import android.app.Activity
import android.content.Context
import android.content.Intent

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import com.google.zxing.integration.android.IntentIntegrator

/**
 * Opens the zxing scanner through [qrScanner], so the result comes back to that launcher's
 * callback. Same setup as the ConfigScreen scan: QR codes only, no beep.
 */
internal fun launchQrScanner(
    context: Context,
    qrScanner: ManagedActivityResultLauncher<Intent, ActivityResult>,
    prompt: String,
) {
    // The context must be an Activity; any other Context fails this cast with ClassCastException.
    val integrator = IntentIntegrator(context as Activity)
    integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE)
    integrator.setPrompt(prompt)
    integrator.setBeepEnabled(false)
    qrScanner.launch(integrator.createScanIntent())
}
