/*
 * Renders the body of one chat-session row as a padded column: a header row with the accent-tinted
 * chat icon, the session preview and its message count, then a small updated-at line. The caller
 * supplies the text colors, and only the icon tint comes from LocalAccent.
 */
package com.melbetor.angels.ui.screen

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbetor.angels.data.ChatSessionInfo
import com.melbetor.angels.ui.theme.LocalAccent

/** Body of one chat-session row: icon, preview, message count, and updated-at stamp. */
@Composable
fun ColumnScope.ChatSessionContent(info: ChatSessionInfo, subtle: Color, fg: Color, muted: Color) {
    Column(modifier = Modifier.fillMaxWidth().padding(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.Chat, null, modifier = Modifier.size(18.dp), tint = LocalAccent.current)
            Spacer(Modifier.width(8.dp))
            // A blank preview falls back to "New conversation". weight(1f) with one line and an
            // ellipsis lets a long preview shrink so the message count stays visible.
            Text(
                info.preview.ifBlank { "New conversation" },
                color = fg, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Text("${info.messageCount} msgs", color = muted, fontSize = 11.sp)
        }
        Spacer(Modifier.height(4.dp))
        // take(19) keeps at most 19 characters before every "T" becomes a space, so
        // "yyyy-MM-ddTHH:mm:ss.SSS" shows as "yyyy-MM-dd HH:mm:ss". Shorter values pass through
        // whole.
        Text("Updated: " + info.updatedAt.take(19).replace("T", " "), color = subtle, fontSize = 10.sp)
    }
}
