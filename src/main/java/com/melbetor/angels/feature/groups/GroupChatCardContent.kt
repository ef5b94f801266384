/*
 * Renders the body of a group card as one padded, vertically centred row: a round avatar with the
 * group's initials, a text column with the name and a one-line preview, an optional pending-count
 * badge, and a trailing chevron. The function is an extension on ColumnScope, so it can only be
 * called inside a Column. Most colors come from the given SubColors; the avatar uses the group's
 * own color when it parses, and the badge is always Green.
 */
package com.melbetor.angels.feature.groups

import android.graphics.Color as AndroidColor
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Badge
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbetor.angels.data.GroupSummary
import com.melbetor.angels.ui.screen.SubColors
import com.melbetor.angels.ui.theme.Green

@Composable
private fun ColumnScope.GroupChatCardContent(group: GroupSummary, colors: SubColors) {
    Row(
        Modifier.padding(14.dp),
        Arrangement.Start,
        Alignment.CenterVertically
    ) {
        // Falls back to a translucent subtle color when the group color is blank or unparsable
        val avatarColor =
            if (group.color.isNotBlank()) try { Color(AndroidColor.parseColor(group.color)) }
            catch (_: Exception) { colors.subtle.copy(.3f) }
            else colors.subtle.copy(.3f)
        Box(Modifier.size(48.dp).clip(CircleShape).background(avatarColor), Alignment.Center) {
            // Takes at most two characters and then uppercases them. "ab team" shows "AB", a
            // one-character name shows one letter, and an empty name leaves the circle blank.
            Text(group.name.take(2).uppercase(), color = colors.fg, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(14.dp))
        // The weight gives this column all width left after the avatar, spacer, badge and chevron,
        // so long text is ellipsized instead of pushing the chevron off the row.
        Column(Modifier.weight(1f)) {
            Text(group.name, color = colors.fg, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            // Preview precedence: the last message first, then a non-blank description, and only
            // then the member count.
            if (group.lastMessage != null) {
                Text("${group.lastMessage.authorName}: ${group.lastMessage.text}",
                    color = colors.muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            } else if (group.description.isNotBlank()) {
                Text(group.description, color = colors.subtle, fontSize = 12.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            } else {
                Text("${group.memberCount} members", color = colors.subtle, fontSize = 12.sp)
            }
        }
        // The badge and its 8dp spacer appear together only for positive counts. A count of zero
        // or less hides both.
        if (group.pendingCount > 0) {
            Badge(containerColor = Green) {
                Text("${group.pendingCount}", fontSize = 10.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.width(8.dp))
        }
        // A null content description marks the chevron as decorative for accessibility services.
        Icon(Icons.Default.ChevronRight, null, Modifier.size(20.dp), colors.subtle)
    }
}
