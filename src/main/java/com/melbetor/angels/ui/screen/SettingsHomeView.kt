/*
 * Builds the settings home as one lazy list of Appearance, Connection and Chat sections. Each row
 * shows a value passed in and reports edits through an on* callback, so the caller owns every
 * stored setting. Local state covers only the UI scale value and whether the accent picker is
 * open. Two activity-result launchers handle QR scans: one turns a scanned server into a pairing
 * request or a direct add, and the other hands the scan to authorizeQr for a web session. Both
 * report through the shared snackbar host on a coroutine scope tied to this composition.
 */
package com.melbetor.angels.ui.screen

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.NetworkCheck
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material.icons.filled.Wallpaper
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.zxing.integration.android.IntentIntegrator
import com.melbetor.angels.data.Settings
import com.melbetor.angels.ui.theme.ThemeColor
import com.melbetor.angels.ui.theme.accentPresets
import kotlinx.coroutines.launch

/**
 * The settings home view: appearance, servers (list, add by QR, web-session QR), the global
 * wallpaper, test connection and reset. A scanned QR holds "url" + newline + a 6-character pairing
 * code or an API key.
 */
@Composable
internal fun SettingsHomeView(
    settings: Settings,
    snackbarHostState: SnackbarHostState,
    isDarkTheme: Boolean,
    themeColor: ThemeColor,
    accentHex: String,
    edgeGlowEnabled: Boolean,
    uiScale: Int,
    onToggleDarkTheme: () -> Unit,
    onThemeChanged: (ThemeColor) -> Unit,
    onAccentChanged: (String) -> Unit,
    onEdgeGlowChanged: (Boolean) -> Unit,
    onScaleChanged: (Int) -> Unit,
    onTestConnection: () -> Unit,
    onResetConfig: () -> Unit,
    serverUrl: String,
    serverCount: Int,
    connectionStatus: Boolean,
    onManageServers: () -> Unit,
    onOpenGlobalWallpaper: () -> Unit,
    onAddServer: (String, String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val c = subColors(isDarkTheme)
    // The scale is applied at the next start, so the slider keeps its own state while dragging.
    val scale = remember { mutableIntStateOf(uiScale) }
    // Set to true by Pick color and back to false by the picker's onClose, which both its Cancel
    // and Apply buttons call.
    val showColorPicker = remember { mutableStateOf(false) }
    val addServerScanner = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val parts = IntentIntegrator.parseActivityResult(result.resultCode, result.data)?.contents?.split("\n")
        // A cancelled scan yields no contents, and a scan without a newline yields one part. Both
        // are dropped without any message, and any lines after the second are ignored.
        if (parts == null || parts.size < 2) return@rememberLauncherForActivityResult
        // trimEnd removes every trailing slash, not just one. For example, a URL ending in "//"
        // loses both.
        val url = parts[0].trimEnd('/')
        val second = parts[1].trim()
        // A second line of exactly six letters or digits is treated as a pairing code, and any
        // other value, such as a 32-character key, is used as an API key unchanged.
        // isLetterOrDigit accepts any Unicode letter or digit, not only ASCII.
        if (second.length == 6 && second.all { it.isLetterOrDigit() }) {
            // Pairing runs on scope. Both callbacks launch again on scope because showSnackbar and
            // showServerAdded are called from coroutines. On success, the URL and key that come
            // back from pairing are the ones stored, not the scanned code.
            submitPairCode(
                serverUrl = url,
                code = second,
                scope = scope,
                onPaired = { pairedUrl, apiKey -> scope.launch { showServerAdded(onAddServer, pairedUrl, apiKey, snackbarHostState) } },
                onError = { issue -> scope.launch { snackbarHostState.showSnackbar("❌ ${issue.title}: ${issue.message}") } },
                onLoading = {},
            )
        } else {
            // No pairing round trip happens here: the scanned URL and key go straight to
            // showServerAdded.
            scope.launch { showServerAdded(onAddServer, url, second, snackbarHostState) }
        }
    }
    // Unlike the add-server scanner, this one never tells a code apart from a key. Both lines go
    // to authorizeQr with the settings object, after the same slash and space trimming.
    val webSessionScanner = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val parts = IntentIntegrator.parseActivityResult(result.resultCode, result.data)?.contents?.split("\n")
        if (parts != null && parts.size >= 2) {
            scope.launch { authorizeQr(snackbarHostState, settings, parts[0].trimEnd('/'), parts[1].trim()) }
        }
    }

    // Every row sits in its own item, so only visible rows are laid out. The items have no keys,
    // so each is identified by its position.
    LazyColumn(Modifier.fillMaxSize()) {
        item { SettingsSection("Appearance", c) }
        item { SwitchSettingsRow(Icons.Filled.DarkMode, "Dark mode", isDarkTheme, { onToggleDarkTheme() }, isDarkTheme) }
        // with makes the newly built object the receiver, so its Content() is the call that
        // actually draws the row.
        item { with(ThemeColorChips(themeColor, onThemeChanged, c.accent, c.surface, c.muted)) { Content() } }
        item { with(AccentColorItem(c.divider, accentHex, isDarkTheme)) { Content() } }
        item { with(AccentColorRow(isDarkTheme, onAccentChanged, accentHex, c.accent)) { Content() } }
        item {
            Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp), horizontalArrangement = Arrangement.End) {
                // When showColorPicker is true, the picker is drawn inside this same item, below
                // the buttons, and not as a separate dialog.
                TextButton(onClick = ShowColorPickerAction(showColorPicker)) { Text("Pick color", color = c.accent) }
                TextButton(onClick = ClearAccentColor(onAccentChanged)) { Text("Clear", color = c.muted) }
            }
            // The trailing lambda is the picker's onClose and only hides it. Apply sends the
            // colour through onAccentChanged before calling it.
            if (showColorPicker.value) AccentColorPicker(accentHex, isDarkTheme, onAccentChanged) { showColorPicker.value = false }
        }
        item { SwitchSettingsRow(Icons.Filled.AutoAwesome, "Edge glow", edgeGlowEnabled, onEdgeGlowChanged, isDarkTheme) }
        item {
            SettingsDivider(c.divider)
            Text("UI scale · ${scale.intValue}% (applies at the next start)", color = c.fg, fontSize = 14.sp, modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp))
            // The lambda updates local state first, so the label above shows the new percentage at
            // once, and then reports the value. For example, moving to 125 shows "UI scale · 125%"
            // and passes 125 to onScaleChanged.
            UiScaleSettingsItem(c.divider, c.accent, c.muted, isDarkTheme, scale.intValue) { scale.intValue = it; onScaleChanged(it) }
        }
        item { SettingsSection("Connection", c) }
        item { SettingsRow(Icons.Filled.Dns, "Servers", "$serverCount · $serverUrl", isDarkTheme, onManageServers) }
        // The action object is built and run at tap time, and the launcher whose result is parsed
        // above is handed to it.
        item { AddServerSettingsItem(c.divider, isDarkTheme) { ScanQrAddServerAction(context, addServerScanner)() } }
        item { ScanQrSettingsItem(c.divider, isDarkTheme) { ScanQrWebDashboardAction(context, webSessionScanner)() } }
        item {
            SettingsDivider(c.divider)
            // The subtitle only mirrors the connectionStatus passed in. This row does not change
            // it itself.
            SettingsRow(Icons.Filled.NetworkCheck, "Test connection", if (connectionStatus) "Connected" else "Not connected", isDarkTheme, onTestConnection)
        }
        item { SettingsSection("Chat", c) }
        item { SettingsRow(Icons.Filled.Wallpaper, "Wallpaper", "Background of every chat", isDarkTheme, onOpenGlobalWallpaper) }
        item {
            SettingsDivider(c.divider)
            SettingsRow(Icons.Filled.RestartAlt, "Reset", "Forget the servers and return to setup", isDarkTheme, onResetConfig)
        }
    }
}

@Composable
private fun SettingsSection(title: String, c: SubColors) {
    // The header uses the accent colour and has extra top padding to separate sections.
    Text(title, color = c.accent, fontSize = 13.sp, modifier = Modifier.padding(start = 18.dp, top = 18.dp, bottom = 4.dp))
}

@Composable
private fun SwitchSettingsRow(icon: ImageVector, title: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit, isDarkTheme: Boolean) {
    val c = subColors(isDarkTheme)
    // Tapping anywhere on the row sends !checked, and the Switch sends its own new value, so both
    // paths end in onCheckedChange. The row keeps no state, so the switch moves only when the
    // caller passes the new checked value back.
    Row(
        Modifier.fillMaxWidth().clickable { onCheckedChange(!checked) }.padding(horizontal = 18.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = c.accent, modifier = Modifier.size(22.dp))
        Text(title, color = c.fg, fontSize = 15.sp, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/** Accent picker under the accent row: a preset or a typed "#RRGGBB", stored by Apply. */
@Composable
private fun AccentColorPicker(accentHex: String, isDarkTheme: Boolean, onAccentChanged: (String) -> Unit, onClose: () -> Unit) {
    val c = subColors(isDarkTheme)
    // The draft is seeded once from accentHex. Typing and preset taps change only this draft, so
    // Cancel leaves the stored accent as it was.
    val hex = remember { mutableStateOf(accentHex) }
    Column(Modifier.fillMaxWidth().padding(horizontal = 18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            accentPresets.forEach { preset ->
                Box(
                    Modifier.size(28.dp).background(preset, CircleShape)
                        .clickable(onClick = PresetAccentColor({ hex.value = it }, preset.value.toLong())),
                )
            }
        }
        OutlinedTextField(hex.value, { hex.value = it }, label = { Text("#RRGGBB") }, singleLine = true, colors = fieldColors(isDarkTheme), modifier = Modifier.fillMaxWidth())
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton(onClick = onClose) { Text("Cancel", color = c.muted) }
            // Apply trims surrounding spaces and passes the text on with no other check. onClose
            // then hides the picker.
            TextButton(onClick = { onAccentChanged(hex.value.trim()); onClose() }) { Text("Apply", color = c.accent) }
        }
    }
}
