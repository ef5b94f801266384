/*
 * Renders the body of one session card: a header row with an icon, a one-line title and, for
 * non-WhatsApp chats only, a Delete button, followed by a one-line subtitle. The Delete button
 * removes nothing itself. It only sets the caller-owned showDeleteConfirm state to true, and the
 * holder of that state decides what happens next.
 */
package com.melbetor.angels.ui.screen.subscreens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The colors and strings are fixed when the object is built. The caller owns showDeleteConfirm,
 * and this class only ever writes true to it.
 */
internal class SessionsCardContent(
    private val isWhatsAppChat: Boolean,
    private val muted: Color,
    private val subtle: Color,
    private val subtitle: String,
    private val title: String,
    private val fg: Color,
    private val showDeleteConfirm: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        Column(modifier = Modifier.fillMaxWidth().padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // isWhatsAppChat picks one of two icon glyphs.
                Text(if (isWhatsAppChat) "\ud83d\udcac" else "\ud83d\udcc4", fontSize = 16.sp)
                Spacer(Modifier.width(8.dp))
                // Modifier.weight comes from the enclosing RowScope. The title takes all the width
                // left after the icon and spacer, so the Delete button is pushed to the row's end.
                Text(
                    title,
                    modifier = Modifier.weight(1f),
                    color = fg,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // WhatsApp chats cannot be deleted from here
                if (!isWhatsAppChat) {
                    // remember keeps the same lambda across recompositions, so TextButton receives
                    // a stable onClick.
                    val onDelete = remember { { showDeleteConfirm.value = true } }
                    TextButton(onClick = onDelete) {
                        Text("Delete")
                    }
                }
            }
            Spacer(Modifier.height(4.dp))
            // The subtitle color follows the same flag as the header: muted for WhatsApp chats,
            // subtle otherwise.
            Text(
                subtitle,
                color = if (isWhatsAppChat) muted else subtle,
                fontSize = 10.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
