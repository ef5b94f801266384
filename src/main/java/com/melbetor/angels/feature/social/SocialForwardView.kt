package com.melbetor.angels.feature.social

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbetor.angels.data.ForwardChannelConfig
import com.melbetor.angels.data.ForwardConfigRequest
import com.melbetor.angels.data.ForwardConfigResponse
import com.melbetor.angels.ui.screen.SubScreen
import com.melbetor.angels.ui.screen.fieldColors
import com.melbetor.angels.ui.screen.subColors
import com.melbetor.angels.ui.theme.green
import com.melbetor.angels.viewmodel.AgentViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SocialForwardView(
    name: String,
    data: ForwardConfigResponse?,
    viewModel: AgentViewModel,
    isDarkTheme: Boolean = false,
    onBack: () -> Unit,
) {
    val c = subColors(isDarkTheme)
    // States are rebuilt only when data changes, so a new response replaces any unsaved edits; a
    // missing channel gets its default label and receive options.
    val states = remember(data) { channelOrder.map { key ->
        val config = data?.channels?.get(key) ?: ForwardChannelConfig(label = defaultLabel(key), receive = defaultReceive(key))
        ChannelState(
            key,
            config.label.ifBlank { defaultLabel(key) },
            config.enabled,
            config.forwardToWhatsapp,
            config.pollMinutes,
            config.notifyNumbers,
            if (config.sources.isNotEmpty()) config.sources else splitListItems(config.source),
            if (config.receive.isNotEmpty()) config.receive else defaultReceive(key),
        )
    } }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(name) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = c.fg)
                    }
                },
                actions = {
                    // Collects now from the saved channels; the Feed opens with what came in.
                    TextButton(onClick = { viewModel.runSocialForward(name) }) {
                        Text("Run now", color = c.fg, fontSize = 13.sp)
                    }
                    TextButton(
                        onClick = {
                            val request = ForwardConfigRequest(
                                channels = buildMap {
                                    // Only the channels in channelOrder are written, so keys in
                                    // data outside that list are dropped on save; buildMap keeps
                                    // them in channelOrder's order.
                                    states.forEach { channel ->
                                        put(channel.key, ForwardChannelConfig(
                                            enabled = channel.enabled && channel.sources.isNotEmpty(),
                                            label = channel.label.ifBlank { defaultLabel(channel.key) },
                                            forwardToWhatsapp = channel.forwardToWhatsapp,
                                            pollMinutes = channel.pollMinutes.toIntOrNull() ?: 0,
                                            notifyNumbers = channel.notifyNumbers,
                                            sources = channel.sources.toList(),
                                            receive = channel.receive.toMap(),
                                        ))
                                    }
                                }
                            )
                            // On success the view model clears the screen data, which closes this
                            // screen; on failure it stays open with the error.
                            viewModel.saveForwardConfig(name, request)
                        },
                    ) {
                        Icon(Icons.Default.Check, "Save", tint = green, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(4.dp))
                        Text("Save", color = green, fontSize = 13.sp)
                    }
                    Spacer(Modifier.width(8.dp))
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = c.bg, titleContentColor = c.fg),
            )
        }
    ) { p ->
        SubScreen(isDarkTheme) {
            // SubScreen does not scroll, so the three channel cards scroll here.
            Column(
                modifier = Modifier.fillMaxSize().padding(p).padding(16.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    "Select profiles per surface. You can add multiple profiles for X, Instagram, or YouTube.",
                    color = c.muted,
                    fontSize = 13.sp,
                )
                states.forEach { channel ->
                    ChannelEditor(channel, isDarkTheme)
                }
            }
        }
    }
}

/**
 * Sets both the order of the editors and which channels are saved.
 */
private val channelOrder = listOf("x", "instagram", "youtube")

@Composable
private fun ChannelEditor(
    state: ChannelState,
    isDarkTheme: Boolean,
) {
    val c = subColors(isDarkTheme)
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = c.surface,
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    state.label,
                    color = c.fg,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                )
                Switch(
                    checked = state.enabled,
                    onCheckedChange = { state.enabled = it },
                    colors = SwitchDefaults.colors(
                        checkedTrackColor = green,
                        uncheckedTrackColor = c.muted,
                    ),
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                OutlinedTextField(
                    value = state.pollMinutes,
                    onValueChange = { state.pollMinutes = it },
                    label = { Text("Check minutes", color = c.muted, fontSize = 11.sp) },
                    singleLine = true,
                    modifier = Modifier.width(96.dp),
                    colors = fieldColors(isDarkTheme),
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Forward to WhatsApp",
                    color = c.fg,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                )
                Switch(
                    checked = state.forwardToWhatsapp,
                    onCheckedChange = { state.forwardToWhatsapp = it },
                    colors = SwitchDefaults.colors(
                        checkedTrackColor = green,
                        uncheckedTrackColor = c.muted,
                    ),
                )
            }
            // The numbers are kept and saved even while forwarding is switched off.
            if (state.forwardToWhatsapp) {
                OutlinedTextField(
                    value = state.notifyNumbers,
                    onValueChange = { state.notifyNumbers = it },
                    label = { Text("WhatsApp numbers", color = c.muted, fontSize = 11.sp) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    colors = fieldColors(isDarkTheme),
                )
            } else {
                Text(
                    "New items will stay in the Feed only.",
                    color = c.subtle,
                    fontSize = 11.sp,
                )
            }
            ReceiveOptions(state)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedTextField(
                    value = state.input,
                    onValueChange = { state.input = it },
                    label = { Text("Add profile", color = c.muted, fontSize = 11.sp) },
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                    colors = fieldColors(isDarkTheme),
                )
                // One entry may hold several profiles separated by commas, semicolons or newlines;
                // the field is cleared after adding.
                Button(
                    onClick = {
                        addItems(state.sources, state.input)
                        state.input = ""
                    },
                    enabled = state.input.isNotBlank(),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = green),
                ) {
                    Text("Add", fontSize = 12.sp)
                }
            }
            if (state.sources.isEmpty()) {
                Text("No profiles added.", color = c.subtle, fontSize = 12.sp)
            } else {
                state.sources.forEachIndexed { index, item ->
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(6.dp),
                        color = c.card,
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(item, color = c.fg, fontSize = 13.sp, modifier = Modifier.weight(1f))
                            // Removes by position in the current list.
                            IconButton(onClick = { state.sources.removeAt(index) }) {
                                Icon(Icons.Default.Close, "Remove", tint = c.muted, modifier = Modifier.size(16.dp))
                            }
                        }
                    }
                }
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
private fun ReceiveOptions(state: ChannelState) {
    // Sorted by name so chip order does not depend on map order; with no options nothing is drawn.
    val keys = state.receive.keys.sorted()
    if (keys.isEmpty()) return
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        keys.forEach { key ->
            FilterChip(
                selected = state.receive[key] == true,
                onClick = { state.receive[key] = state.receive[key] != true },
                label = { Text(key.replaceFirstChar { it.uppercase() }, fontSize = 11.sp) },
            )
        }
    }
}

/**
 * Trims items, drops empty ones and keeps the first spelling among case-insensitive duplicates,
 * e.g. "a, B;b\n\n c" gives ["a", "B", "c"].
 */
private fun splitListItems(value: String): List<String> =
    value.split(",", ";", "\n")
        .map(String::trim)
        .filter(String::isNotEmpty)
        .distinctBy { it.lowercase() }

/**
 * Skips items already in the list regardless of case, keeping the existing spelling.
 */
private fun addItems(list: SnapshotStateList<String>, value: String) {
    splitListItems(value).forEach { item ->
        if (list.none { it.equals(item, ignoreCase = true) }) list.add(item)
    }
}

/**
 * Unknown keys just get their first character uppercased, e.g. "foo" becomes "Foo".
 */
private fun defaultLabel(key: String): String = when (key) {
    "x" -> "X"
    "instagram" -> "Instagram"
    "youtube" -> "YouTube"
    else -> key.replaceFirstChar { it.uppercase() }
}

/**
 * Unknown keys get no options, so ReceiveOptions draws nothing for them.
 */
private fun defaultReceive(key: String): Map<String, Boolean> = when (key) {
    "x" -> mapOf("posts" to true, "replies" to false, "reposts" to false, "quotes" to false)
    "instagram" -> mapOf("posts" to true, "reels" to true, "stories" to false)
    "youtube" -> mapOf("videos" to true, "shorts" to true, "live" to false)
    else -> emptyMap()
}
