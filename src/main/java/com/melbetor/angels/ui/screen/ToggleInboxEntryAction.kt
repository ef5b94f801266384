package com.melbetor.angels.ui.screen

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.melbetor.angels.data.Settings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ToggleInboxEntryAction(
    val inboxOutputs: SnapshotStateMap<String, String>,
    val scope: CoroutineScope,
    val expandedInboxKey: MutableState<String?>,
    val settings: Settings
) {
    operator fun invoke(entry: InboxEntry) {
        val key = inboxKey(entry)
        // Collapse an expanded entry; otherwise expand it and fetch its output once
        if (expandedInboxKey.value == key) {
            expandedInboxKey.value = null
        } else {
            expandedInboxKey.value = key
            // Skip the fetch once a key has an entry, including the loading placeholder, so
            // re-expanding never refetches.
            if (!inboxOutputs.containsKey(key)) scope.launch {
                // The entry's own server is asked, else the first one. With no servers the key
                // stays absent, so the next expand tries again.
                val primary = settings.servers.firstOrNull { it.name == entry.serverName } ?: settings.servers.firstOrNull() ?: return@launch
                inboxOutputs[key] = "Carregando..."
                val out = fetchInboxOutput(primary.url, entry.agentName, entry.cronId, entry.file, primary.apiKey)
                // A blank result falls back to the entry's preview.
                inboxOutputs[key] = out.ifBlank { entry.preview }
            }
        }
    }
}
