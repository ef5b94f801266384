/*
 * Authorizes a web session from a scanned pairing QR code by sending the second value to the
 * scanned server's authorize endpoint, using the API key of a saved server whose address
 * normalizes to the same one. isSamePairingServer does that matching through
 * ConnectionDiagnostics.normalizeBaseUrl. The network work runs on the IO dispatcher, and every
 * outcome, including thrown exceptions, is reported to the user as a snackbar.
 */
package com.melbetor.angels.ui.screen

import androidx.compose.material3.SnackbarHostState
import com.melbetor.angels.data.ConnectionDiagnostics
import com.melbetor.angels.data.Settings
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun authorizeQr(
    snackbarHostState: SnackbarHostState,
    settings: Settings,
    scannedUrl: String,
    second: String,
) {
    snackbarHostState.showSnackbar("⏳ Authorizing web session...")
    try {
        // If several saved servers match, the first in list order supplies the key.
        val config = settings.servers.firstOrNull { isSamePairingServer(it.url, scannedUrl) }
        // Only a saved server's own key is sent, never another server's.
        val apiKey = config?.apiKey.orEmpty()
        if (apiKey.isBlank()) {
            snackbarHostState.showSnackbar("❌ No API key saved for $scannedUrl")
            return
        }

        val url = URL("$scannedUrl/api/pair/authorize")
        val conn = withContext(Dispatchers.IO) {
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Authorization", "Bearer $apiKey")
            conn.doOutput = true
            // The request body is {"code": second}.
            val json = JSONObject().put("code", second).toString()
            conn.outputStream.write(json.toByteArray())
            conn
        }
        // Reading responseCode sends the request and waits for the reply, so it also runs on IO.
        val code = withContext(Dispatchers.IO) { conn.responseCode }
        // Only 200 counts as success; any other status, even another 2xx, takes the failure
        // branch.
        if (code == 200) {
            snackbarHostState.showSnackbar("✅ Web session authorized")
        } else {
            val message = withContext(Dispatchers.IO) {
                // A failed read yields null, so the snackbar then shows only the status code.
                runCatching {
                    (conn.errorStream ?: conn.inputStream)?.bufferedReader()?.use { it.readText() }
                }.getOrNull()
            }
            snackbarHostState.showSnackbar(
                "❌ Could not authorize QR ($code)${message?.let { ": $it" }.orEmpty()}"
            )
        }
    } catch (e: Exception) {
        snackbarHostState.showSnackbar("❌ QR authorization failed: ${e.message ?: "unknown error"}")
    }
}

/** True when both addresses normalize to the same server, ignoring case. */
internal fun isSamePairingServer(savedUrl: String, scannedUrl: String): Boolean {
    // An address that fails to normalize never matches, so its key is not used.
    val saved = ConnectionDiagnostics.normalizeBaseUrl(savedUrl).getOrNull() ?: return false
    val scanned = ConnectionDiagnostics.normalizeBaseUrl(scannedUrl).getOrNull() ?: return false
    return saved.equals(scanned, ignoreCase = true)
}
