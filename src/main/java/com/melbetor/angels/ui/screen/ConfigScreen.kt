/*
 * Walks the user through connecting the app to a server and passes the resulting base URL and API
 * key to the caller's onSave. ConfigScreen holds the wizard state in Compose state and shows one
 * step at a time: a URL step, a six-character pair-code step, a manual API-key step, and a
 * connecting spinner. A QR scan can skip straight to pairing or to key checking, depending on the
 * scanned text. Pairing goes through submitPairCode, which normalizes the URL and makes two
 * repository calls. submitApiKey checks a key by listing agents. Both report problems as
 * ConnectionIssue values, which ConnectionIssueCard shows with a shortcut to the Tailscale app
 * when the issue concerns Tailscale.
 */
package com.melbetor.angels.ui.screen

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.zxing.integration.android.IntentIntegrator
import com.melbetor.angels.R
import com.melbetor.angels.data.AgentRepository
import com.melbetor.angels.data.ConnectionDiagnostics
import com.melbetor.angels.data.ConnectionIssue
import com.melbetor.angels.data.ConnectionIssueKind
import com.melbetor.angels.ui.theme.black
import com.melbetor.angels.ui.theme.gray500
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Border and idle-dot color shared by the text fields, the step dots and the dividers; also the
 * default color for Divider.
 */
private val borderColor = androidx.compose.ui.graphics.Color(0xFFE0E0E0)

/**
 * Content comes only from the branch whose Step equals step. onSave is called only after the
 * server accepts a pair code or an API key, and it always receives the normalized base URL, not
 * the raw typed text.
 */
@Composable
fun ConfigScreen(onSave: (serverUrl: String, apiKey: String) -> Unit) {
    // All state here uses remember rather than rememberSaveable, so the current step and any typed
    // values start over if the activity is recreated.
    var step            by remember { mutableStateOf(Step.URL) }
    // The scheme is prefilled, so the field is never blank at first and the Next button is enabled
    // right away.
    var serverUrl       by remember { mutableStateOf("https://") }
    var apiKey          by remember { mutableStateOf("") }
    var validatingUrl   by remember { mutableStateOf(false) }
    // The error currently shown on screen; it is cleared when the user edits a field, presses
    // Next, goes back, or starts an API-key request.
    var setupIssue      by remember { mutableStateOf<ConnectionIssue?>(null) }
    // One entry per code box, each empty or holding a single uppercase character; the code is the
    // six entries joined in order.
    val codeDigits      = remember { mutableStateListOf("", "", "", "", "", "") }
    // Loading flags for the code and API-key buttons; they are set through onLoading and cleared
    // only through onError, because success ends in onSave instead.
    var codeLoading     by remember { mutableStateOf(false) }
    var keyLoading      by remember { mutableStateOf(false) }

    val context       = LocalContext.current
    // This scope is tied to the composition, so requests launched from it are cancelled if the
    // screen leaves the composition, and their callbacks then never run.
    val scope         = rememberCoroutineScope()

    // QR Scanner launcher
    val qrScanner = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val scanResult = IntentIntegrator.parseActivityResult(result.resultCode, result.data)
        // contents is null when the scan is cancelled or reads nothing, and in that case no state
        // changes.
        val scanned = scanResult?.contents
        if (scanned != null) {
            // QR format: url\ncode
            val parts = scanned.split("\n")
            // Only the first two lines are read. A trailing slash is dropped from the URL and the
            // second line is trimmed, so " ab12cd " becomes "ab12cd", which passes the
            // six-character check without being uppercased.
            if (parts.size >= 2) {
                val url  = parts[0].trimEnd('/')
                val code = parts[1].trim()
                // A second line of exactly six letters or digits counts as a pair code. Anything
                // else, such as a longer key, is taken as an API key, so a six-character
                // alphanumeric key would also take the pairing route.
                if (code.length == 6 && code.all { it.isLetterOrDigit() } && url.isNotBlank()) {
                    // The CONNECTING step shows its own spinner, which is why onLoading is a no-op
                    // here. On error the flow lands on the code step, with the scanned URL kept.
                    serverUrl = url
                    step = Step.CONNECTING
                    submitPairCode(
                        serverUrl = url,
                        code = code,
                        scope = scope,
                        onPaired = onSave,
                        onError = {
                            setupIssue = it
                            step = Step.CODE
                        },
                        onLoading = {}
                    )
                } else {
                    // QR with URL + API key
                    serverUrl = url
                    apiKey    = code
                    // If the URL or the key is blank, the values are only copied into the fields
                    // and the user stays on the URL step.
                    if (serverUrl.isNotBlank() && apiKey.isNotBlank()) {
                        step = Step.CONNECTING
                        submitApiKey(
                            serverUrl = serverUrl,
                            apiKey = apiKey,
                            scope = scope,
                            onConnected = onSave,
                            onError = {
                                setupIssue = it
                                step = Step.API_KEY
                            },
                            onLoading = {}
                        )
                    }
                }
            } else {
                // A scan with no line break cannot carry both values, so the error is reported on
                // the URL step, where the card appears below Next.
                setupIssue = ConnectionIssue(
                    ConnectionIssueKind.INVALID_RESPONSE,
                    "Invalid QR code",
                    "Scan the QR code generated by Melbetor Connect."
                )
            }
        }
    }

    // The column scrolls and pads for the on-screen keyboard, so the lower fields and buttons stay
    // reachable while typing.
    Column(
        modifier              = Modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement   = Arrangement.Center,
        horizontalAlignment   = Alignment.CenterHorizontally
    ) {
        // Logo
        Image(
            painter            = painterResource(R.mipmap.ic_launcher),
            contentDescription = "Her Mina Logo",
            modifier           = Modifier.size(72.dp)
        )
        Spacer(Modifier.height(8.dp))
        Text("HER MINA", fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))

        // Step indicators
        Row(
            modifier            = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment   = Alignment.CenterVertically
        ) {
            val activeColor   = androidx.compose.ui.graphics.Color.Black
            val inactiveColor = androidx.compose.ui.graphics.Color(0xFF808080)

            Text("Server", color = if (step == Step.URL) activeColor else inactiveColor, fontSize = 11.sp)
            Spacer(Modifier.width(8.dp))
            // The dots light up as the flow advances: the first once the step is past URL, the
            // second on the code, API-key or connecting step, and the third only while connecting.
            Box(Modifier.size(8.dp).background(if (step != Step.URL) activeColor else borderColor, shape = MaterialTheme.shapes.extraLarge))
            Spacer(Modifier.width(4.dp))
            Divider(modifier = Modifier.width(24.dp), color = borderColor, thickness = 1.dp)
            Spacer(Modifier.width(4.dp))
            Box(Modifier.size(8.dp).background(if (step == Step.CONNECTING || step == Step.CODE || step == Step.API_KEY) activeColor else borderColor, shape = MaterialTheme.shapes.extraLarge))
            Spacer(Modifier.width(8.dp))
            Text("Auth", color = if (step == Step.CODE || step == Step.API_KEY || step == Step.CONNECTING) activeColor else inactiveColor, fontSize = 11.sp)
            Spacer(Modifier.width(8.dp))
            Divider(modifier = Modifier.width(24.dp), color = borderColor, thickness = 1.dp)
            Spacer(Modifier.width(4.dp))
            Box(Modifier.size(8.dp).background(if (step == Step.CONNECTING) activeColor else borderColor, shape = MaterialTheme.shapes.extraLarge))
            Spacer(Modifier.width(8.dp))
            Text("Connect", color = if (step == Step.CONNECTING) activeColor else inactiveColor, fontSize = 11.sp)
        }

        Spacer(Modifier.height(32.dp))

        // Step 1 — Server URL + QR scan
        if (step == Step.URL) {
            Text(
                "Connect to server",
                fontSize  = 14.sp,
                color     = gray500,
                textAlign = TextAlign.Center,
                modifier  = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(16.dp))

            // QR Scanner button
            Button(
                onClick = {
                    try {
                        // The cast throws when the context is not an Activity. That failure, and
                        // any failure to build or launch the scan intent, lands in the catch and
                        // shows the camera issue instead of crashing.
                        val integrator = IntentIntegrator(context as android.app.Activity)
                        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE)
                        integrator.setPrompt("Scan the server QR code")
                        integrator.setBeepEnabled(false)
                        val intent = integrator.createScanIntent()
                        // The scan is launched through the activity-result launcher, so its result
                        // arrives in the qrScanner callback above.
                        qrScanner.launch(intent)
                    } catch (e: Exception) {
                        setupIssue = ConnectionIssue(
                            ConnectionIssueKind.NETWORK,
                            "Camera not available",
                            "Allow camera access or enter the server address manually."
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                colors   = ButtonDefaults.buttonColors(containerColor = black)
            ) {
                Text("Scan QR code")
            }

            Spacer(Modifier.height(8.dp))
            Text(
                "ou digite manualmente:",
                fontSize  = 12.sp,
                color     = gray500,
                textAlign = TextAlign.Center,
                modifier  = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(8.dp))

            // Editing the address drops any shown issue, so an old error does not stay next to new
            // text.
            OutlinedTextField(
                value         = serverUrl,
                onValueChange = { serverUrl = it; setupIssue = null },
                modifier      = Modifier.fillMaxWidth(),
                placeholder   = { Text("Server address") },
                singleLine    = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                colors        = OutlinedTextFieldDefaults.colors(
                    cursorColor          = black,
                    focusedBorderColor   = black,
                    unfocusedBorderColor = borderColor,
                    focusedLabelColor    = black
                )
            )
            Spacer(Modifier.height(12.dp))
            // normalizeBaseUrl is called directly in the click handler, not in a coroutine, and
            // its Result picks the outcome. Success stores the normalized URL and moves to the
            // code step; failure keeps the user here with an issue.
            Button(
                onClick = {
                    if (serverUrl.isBlank()) return@Button
                    validatingUrl = true
                    setupIssue = null
                    ConnectionDiagnostics.normalizeBaseUrl(serverUrl)
                        .onSuccess { normalizedUrl ->
                            serverUrl = normalizedUrl
                            step = Step.CODE
                        }
                        .onFailure {
                            setupIssue = ConnectionDiagnostics.from(it, serverUrl)
                        }
                    validatingUrl = false
                },
                modifier = Modifier.fillMaxWidth().height(50.dp),
                enabled  = serverUrl.isNotBlank() && !validatingUrl,
                colors   = ButtonDefaults.buttonColors(containerColor = black)
            ) {
                Text(if (validatingUrl) "Checking..." else "Next", color = androidx.compose.ui.graphics.Color.White, fontSize = 16.sp)
            }
            // Shows errors from Next, from QR text without a line break, or from the scanner
            // failing to open.
            setupIssue?.let {
                Spacer(Modifier.height(8.dp))
                ConnectionIssueCard(it) { openTailscale(context) }
            }
            Spacer(Modifier.height(10.dp))
            Text(
                "Using a Tailscale address? Connect Tailscale on this phone before continuing.",
                fontSize = 11.sp,
                color = gray500,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(16.dp))
            // This path skips URL validation; the typed URL is kept and normalized later by
            // submitApiKey.
            TextButton(onClick = { step = Step.API_KEY }, modifier = Modifier.fillMaxWidth()) {
                Text("Enter API key manually")
            }
        }

        // Step 2 — Pair Code
        if (step == Step.CODE) {
            Text(
                "Enter the 6-digit code from the terminal",
                fontSize  = 14.sp,
                color     = gray500,
                textAlign = TextAlign.Center,
                modifier  = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(16.dp))
            Row(
                modifier            = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment    = Alignment.Top
            ) {
                // Each box holds one character. The onValueChange branches tell typing from
                // pasting by the length of the new value.
                repeat(6) { i ->
                    OutlinedTextField(
                        value         = codeDigits[i],
                        onValueChange = { v ->
                            if (v.length <= 1 || (v.length == 2 && codeDigits[i].isNotEmpty())) {
                                // An empty value is allowed so a character can be deleted. A
                                // character typed into a filled box replaces the one it held.
                                codeDigits[i] = (if (v.length == 2) v.removePrefix(codeDigits[i]) else v).uppercase().take(1)
                                setupIssue = null
                            } else {
                                // Pasted code: spread it over the digit boxes
                                val clean = v.filter { it.isLetterOrDigit() }.take(6).uppercase()
                                // A paste into any box fills from the first box onward, and a
                                // paste shorter than six characters leaves the later boxes as they
                                // were. For example, pasting "ab-12 cd" gives "AB12CD" and fills
                                // all six boxes.
                                clean.forEachIndexed { idx, ch -> codeDigits[idx] = ch.toString() }
                                // Only a paste that yields six characters submits on its own; a
                                // typed code needs the Connect button.
                                if (clean.length == 6 && serverUrl.isNotBlank()) {
                                    submitPairCode(
                                        serverUrl = serverUrl,
                                        code = codeDigits.joinToString(""),
                                        scope = scope,
                                        onPaired = onSave,
                                        onError = {
                                            setupIssue = it
                                            codeLoading = false
                                        },
                                        onLoading = { codeLoading = true }
                                    )
                                }
                            }
                        },
                        modifier    = Modifier.width(44.dp).height(56.dp),
                        enabled     = !codeLoading,
                        textStyle   = LocalTextStyle.current.copy(
                            fontWeight = FontWeight.Bold,
                            fontSize   = 20.sp,
                            textAlign  = TextAlign.Center
                        ),
                        singleLine      = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii),
                        colors          = OutlinedTextFieldDefaults.colors(
                            cursorColor          = black,
                            focusedBorderColor   = black,
                            unfocusedBorderColor = borderColor,
                            focusedLabelColor    = black
                        )
                    )
                }
            }
            Spacer(Modifier.height(16.dp))
            setupIssue?.let {
                ConnectionIssueCard(it) { openTailscale(context) }
                Spacer(Modifier.height(8.dp))
            }
            // Each box holds at most one character, so a joined length of six means every box is
            // filled.
            val codeComplete = codeDigits.joinToString("").length == 6
            Button(
                onClick = {
                    val code = codeDigits.joinToString("")
                    if (code.length != 6) return@Button
                    submitPairCode(
                        serverUrl = serverUrl,
                        code = code,
                        scope = scope,
                        onPaired = onSave,
                        onError = {
                            setupIssue = it
                            codeLoading = false
                        },
                        onLoading = { codeLoading = true }
                    )
                },
                modifier = Modifier.fillMaxWidth().height(50.dp),
                enabled  = codeComplete && serverUrl.isNotBlank() && !codeLoading,
                colors   = ButtonDefaults.buttonColors(containerColor = black)
            ) {
                // The spinner replaces the label while the request runs. A failure clears
                // codeLoading through onError, which enables the boxes and the button again.
                if (codeLoading) {
                    CircularProgressIndicator(
                        modifier    = Modifier.size(20.dp),
                        color       = androidx.compose.ui.graphics.Color.White,
                        strokeWidth = 2.dp
                    )
                } else {
                    Text("Connect", color = androidx.compose.ui.graphics.Color.White, fontSize = 16.sp)
                }
            }
            Spacer(Modifier.height(12.dp))
            // Going back clears the boxes and any issue but keeps serverUrl.
            TextButton(
                onClick = {
                    step = Step.URL
                    for (i in 0 until 6) codeDigits[i] = ""
                    setupIssue = null
                },
                modifier = Modifier
            ) {
                Text("Back")
            }
        }

        // Step 3 — Manual API Key
        if (step == Step.API_KEY) {
            Text(
                "Enter your server address and API key",
                fontSize  = 14.sp,
                color     = gray500,
                textAlign = TextAlign.Center,
                modifier  = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value         = serverUrl,
                onValueChange = { serverUrl = it; setupIssue = null },
                modifier      = Modifier.fillMaxWidth(),
                placeholder   = { Text("Server address") },
                singleLine    = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                colors        = OutlinedTextFieldDefaults.colors(
                    cursorColor = black,
                    focusedBorderColor = black,
                    unfocusedBorderColor = borderColor,
                    focusedLabelColor = black
                )
            )
            Spacer(Modifier.height(12.dp))
            // The key is masked on screen but kept as plain text in state.
            OutlinedTextField(
                value         = apiKey,
                onValueChange = { apiKey = it; setupIssue = null },
                modifier      = Modifier.fillMaxWidth(),
                placeholder   = { Text("API key") },
                singleLine    = true,
                visualTransformation = PasswordVisualTransformation(),
                colors        = OutlinedTextFieldDefaults.colors(
                    cursorColor = black,
                    focusedBorderColor = black,
                    unfocusedBorderColor = borderColor,
                    focusedLabelColor = black
                )
            )
            Spacer(Modifier.height(12.dp))
            setupIssue?.let {
                ConnectionIssueCard(it) { openTailscale(context) }
                Spacer(Modifier.height(8.dp))
            }
            Button(
                onClick = {
                    if (serverUrl.isNotBlank() && apiKey.isNotBlank()) {
                        // onLoading also clears the previous issue, so an old error does not stay
                        // visible during the new request.
                        submitApiKey(
                            serverUrl = serverUrl,
                            apiKey = apiKey,
                            scope = scope,
                            onConnected = onSave,
                            onError = {
                                setupIssue = it
                                keyLoading = false
                            },
                            onLoading = {
                                setupIssue = null
                                keyLoading = true
                            }
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth().height(50.dp),
                enabled = serverUrl.isNotBlank() && apiKey.isNotBlank() && !keyLoading,
                colors = ButtonDefaults.buttonColors(containerColor = black)
            ) {
                if (keyLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = androidx.compose.ui.graphics.Color.White,
                        strokeWidth = 2.dp
                    )
                } else {
                    Text("Connect", color = androidx.compose.ui.graphics.Color.White, fontSize = 16.sp)
                }
            }
            Spacer(Modifier.height(12.dp))
            // Back keeps the typed key, so it is shown again when the user returns to this step.
            TextButton(
                onClick  = { step = Step.URL; setupIssue = null },
                modifier = Modifier
            ) {
                Text("Back")
            }
        }

        // Connecting progress
        if (step == Step.CONNECTING) {
            // Only a QR scan reaches this step. On error the QR callbacks move to the code or key
            // step; on success onSave is called and the step stays here.
            CircularProgressIndicator(color = black, modifier = Modifier.size(32.dp), strokeWidth = 3.dp)
            Spacer(Modifier.height(16.dp))
            Text("Connecting...", fontSize = 14.sp, color = gray500, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
        }
    }
}

/**
 * Shows an issue's title and message on a faintly tinted surface. The Tailscale button appears
 * only when issue.isTailscale is true, and it just calls onOpenTailscale.
 */
@Composable
private fun ConnectionIssueCard(issue: ConnectionIssue, onOpenTailscale: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.small,
        color = androidx.compose.ui.graphics.Color(0xFFFF3B30).copy(alpha = 0.08f)
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(
                issue.title,
                color = androidx.compose.ui.graphics.Color(0xFFFF3B30),
                fontWeight = FontWeight.SemiBold,
                fontSize = 13.sp
            )
            Spacer(Modifier.height(3.dp))
            Text(
                issue.message,
                color = androidx.compose.ui.graphics.Color(0xFFFF3B30),
                fontSize = 12.sp
            )
            if (issue.isTailscale) {
                TextButton(
                    onClick = onOpenTailscale,
                    contentPadding = PaddingValues(0.dp)
                ) {
                    Text("Open Tailscale")
                }
            }
        }
    }
}

/**
 * Opens the Tailscale app when its package has a launch intent; otherwise it opens the Tailscale
 * download page in whatever app handles web links. FLAG_ACTIVITY_NEW_TASK is added to the app
 * intent so it can be started from a context that is not an Activity.
 */
fun openTailscale(context: Context) {
    val packageName = "com.tailscale.ipn"
    val intent = context.packageManager.getLaunchIntentForPackage(packageName)
    if (intent != null) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    } else {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse("https://tailscale.com/download/android"))
        )
    }
}

/**
 * Draws a horizontal line as a filled Box: the width comes from the caller's modifier, and the
 * height is the given thickness.
 */
@Composable
private fun Divider(
    modifier: Modifier = Modifier,
    color: Color = borderColor,
    thickness: Dp = 1.dp
) {
    Box(modifier.height(thickness).background(color))
}

/**
 * Pairs the device in two calls. validatePairCode, made with an empty key, returns the API key for
 * the code; authorizePairCode, made with that key, must then also succeed before onPaired receives
 * the normalized base URL and the key. onLoading runs first, even when normalization then fails at
 * once, so a caller that sets a loading flag must clear it in onError. Every failure path calls
 * onError once and stops, so onPaired never follows an error.
 */
internal fun submitPairCode(
    serverUrl: String,
    code: String,
    scope: CoroutineScope,
    onPaired: (String, String) -> Unit,
    onError: (ConnectionIssue) -> Unit,
    onLoading: () -> Unit
) {
    onLoading()
    // A normalization failure is reported against the raw text, since no normalized URL exists
    // yet; later failures are reported against baseUrl.
    val baseUrl = ConnectionDiagnostics.normalizeBaseUrl(serverUrl).getOrElse {
        onError(ConnectionDiagnostics.from(it, serverUrl))
        return
    }
    scope.launch {
        val response = AgentRepository(baseUrl, "").validatePairCode(code).getOrElse {
            onError(ConnectionDiagnostics.from(it, baseUrl))
            return@launch
        }
        // The response counts only if success is set and a non-blank key came back. The server's
        // error text is shown when present, otherwise a fixed message.
        if (!response.success || response.apiKey.isBlank()) {
            onError(
                ConnectionIssue(
                    ConnectionIssueKind.UNAUTHORIZED,
                    "Pairing failed",
                    response.error.ifBlank {
                        "The code is invalid or expired. Generate a new code and try again."
                    }
                )
            )
            return@launch
        }
        // A failed or refused authorization ends the pairing like a refused code, and nothing is
        // saved.
        val authorized = AgentRepository(baseUrl, response.apiKey).authorizePairCode(code).getOrElse {
            onError(ConnectionDiagnostics.from(it, baseUrl))
            return@launch
        }
        if (!authorized.success) {
            onError(
                ConnectionIssue(
                    ConnectionIssueKind.UNAUTHORIZED,
                    "Pairing failed",
                    authorized.error.ifBlank { "The server did not authorize this device. Try again." }
                )
            )
            return@launch
        }
        // The key saved is the one from the validation response, and it is saved with the
        // normalized URL rather than the text the user typed.
        onPaired(baseUrl, response.apiKey)
    }
}

/**
 * Accepts a key when listing agents with it succeeds, and the agent list itself is discarded. As
 * in submitPairCode, onLoading runs before normalization, and every failure goes through onError
 * after being mapped by ConnectionDiagnostics.from with the URL in use at that point.
 */
private fun submitApiKey(
    serverUrl: String,
    apiKey: String,
    scope: CoroutineScope,
    onConnected: (String, String) -> Unit,
    onError: (ConnectionIssue) -> Unit,
    onLoading: () -> Unit
) {
    onLoading()
    val baseUrl = ConnectionDiagnostics.normalizeBaseUrl(serverUrl).getOrElse {
        onError(ConnectionDiagnostics.from(it, serverUrl))
        return
    }
    scope.launch {
        AgentRepository(baseUrl, apiKey).getAgents()
            .onSuccess { onConnected(baseUrl, apiKey) }
            .onFailure { onError(ConnectionDiagnostics.from(it, baseUrl)) }
    }
}
