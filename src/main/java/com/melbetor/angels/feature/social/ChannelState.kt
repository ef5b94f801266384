/*
 * Holds one channel's settings as Compose snapshot state, so edits made in the UI recompose
 * readers right away; the constructor values only seed the initial state.
 */
package com.melbetor.angels.feature.social

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf

/** Editable state for one channel. */
internal class ChannelState(
    val key: String, val label: String,
    enabled: Boolean, forwardToWhatsapp: Boolean, pollMinutes: Int,
    notifyNumbers: String, sources: List<String>, receive: Map<String, Boolean>,
) {
    var enabled by mutableStateOf(enabled)
    var forwardToWhatsapp by mutableStateOf(forwardToWhatsapp)
    /**
     * Kept as a String so a text field can hold partial or non-numeric input, e.g. 15 becomes
     * "15"; readers must parse it back to an Int.
     */
    var pollMinutes by mutableStateOf(pollMinutes.toString())
    var notifyNumbers by mutableStateOf(notifyNumbers)
    /**
     * Always starts empty, whatever the constructor receives.
     */
    var input by mutableStateOf("")
    /**
     * Copies the given items into a new observable list, so later edits here leave the caller's
     * list untouched; the receive map below is built the same way.
     */
    val sources: SnapshotStateList<String> = mutableStateListOf<String>().apply { addAll(sources) }
    val receive: SnapshotStateMap<String, Boolean> = mutableStateMapOf<String, Boolean>().apply { putAll(receive) }
}
