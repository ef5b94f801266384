/*
 * Builds the horizontal strip of attachment chips that a lazy row shows for files still waiting to
 * be sent. The class is itself a (LazyListScope) -> Unit, so an instance can be handed to a lazy
 * row as its content block. Each call reads the current list from the shared MutableState and
 * emits one item per file. The colours come in from the caller, so the chips follow the
 * surrounding chat theme.
 */
package com.melbetor.angels.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AudioFile
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbetor.angels.data.PendingFile

// ── Lazy-row pending-file chip list ─────────────────────────────────────────
// One chip per pending file: type icon, name and, when known, its size.
internal class PendingFileRowContent(
    private val pendingFilesState: MutableState<List<PendingFile>>,
    private val chatCard: Color,
    private val chatMuted: Color,
    private val chatFg: Color,
) : (LazyListScope) -> Unit {
    /**
     * Runs whenever the lazy row builds its content and adds one item per pending file in list
     * order.
     */
    override fun invoke(lazyRow: LazyListScope) {
        // The state is read here, while the lazy row builds its content, so assigning a new list
        // to the state gives the row a new set of chips.
        val pendingFiles = pendingFilesState.value
        // No key is passed, so items are tracked by their index in the list rather than by file
        // identity.
        lazyRow.items(
            items = pendingFiles,
        ) { pf ->
            Surface(
                shape = RoundedCornerShape(12.dp),
                color = chatCard,
                modifier = Modifier.heightIn(max = 48.dp),
                tonalElevation  = 0.dp,
                shadowElevation = 0.dp,
            ) {
                // Holds the icon, name and optional size, all centred vertically, inside a chip
                // whose height is capped at 48dp.
                Row(
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment   = Alignment.CenterVertically,
                ) {
                    // The first matching prefix wins and the check is case-sensitive: "image/png"
                    // gets the image icon, while "application/pdf" or "Image/PNG" falls through to
                    // the generic file icon.
                    when {
                        pf.mimeType.startsWith("image/") ->
                            Icon(
                                imageVector        = Icons.Default.Image,
                                contentDescription = null,
                                tint               = chatMuted,
                                modifier           = Modifier.size(18.dp),
                            )
                        // Audio types such as "audio/mpeg" get the audio-file icon.
                        pf.mimeType.startsWith("audio/") ->
                            Icon(
                                imageVector        = Icons.Default.AudioFile,
                                contentDescription = null,
                                tint               = chatMuted,
                                modifier           = Modifier.size(18.dp),
                            )
                        // Video types such as "video/mp4" get the camera icon; every icon is
                        // decorative, with no content description, and has the same muted 18dp
                        // style.
                        pf.mimeType.startsWith("video/") ->
                            Icon(
                                imageVector        = Icons.Default.Videocam,
                                contentDescription = null,
                                tint               = chatMuted,
                                modifier           = Modifier.size(18.dp),
                            )
                        else ->
                            Icon(
                                imageVector        = Icons.Default.InsertDriveFile,
                                contentDescription = null,
                                tint               = chatMuted,
                                modifier           = Modifier.size(18.dp),
                            )
                    }
                    // Keeps a fixed 6dp gap between the type icon and the file name.
                    Spacer(Modifier.width(6.dp))
                    // The name stays on one line and is cut with an ellipsis at 120dp, so a long
                    // name cannot make the chip grow wider.
                    Text(
                        text       = pf.name,
                        color      = chatFg,
                        fontSize   = 12.sp,
                        maxLines   = 1,
                        overflow   = TextOverflow.Ellipsis,
                        modifier   = Modifier.widthIn(max = 120.dp),
                    )
                    // A size of zero or below is treated as unknown, and the chip then shows only
                    // the icon and name.
                    if (pf.size > 0) {
                        // Formatting of the byte count is left to formatBytes, shown in smaller
                        // muted text after a 4dp gap.
                        Text(
                            text     = formatBytes(pf.size),
                            color    = chatMuted,
                            fontSize = 10.sp,
                            modifier = Modifier.padding(start = 4.dp),
                        )
                    }
                }
            }
        }
    }
}
