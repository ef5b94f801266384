/*
 * Renders one chat message row and holds the text helpers around it. buildReplyMessage prefixes
 * outgoing text with a quoted snippet, parseMediaBlock splits stored content into visible text and
 * attachment records, and formatBytes turns a byte count into a short size label. FlatChatMessage
 * parses the content once per distinct content string. It then draws an avatar or an indent
 * depending on grouped, either a thinking placeholder or the markdown body with its attachment
 * grid, and an optional receipt pill. A copy/reply menu sits on each row, and its only state is
 * showMenu.
 */
package com.melbetor.angels.ui.screen

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Reply
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbetor.angels.data.ChatMessage
import com.melbetor.angels.feature.profile.profilePainter
import com.melbetor.angels.ui.theme.LocalAccent
import com.melbetor.angels.ui.theme.textPrimary
import com.melbetor.angels.ui.theme.textSecondary
import com.melbetor.angels.ui.theme.white
import kotlin.text.isNotBlank

// Prefixes the reply text with a quoted, single-line snippet of the message being replied to.
internal fun buildReplyMessage(text: String, replyTo: ChatMessage?): String {
    // With no message to reply to, the text is returned untouched and no quote marker is added.
    if (replyTo == null) return text
    // Truncation happens before newlines become spaces, so the snippet is at most 60 characters;
    // for content "Hi\nthere" and text "OK" the result is "> Hi there\n\nOK".
    val snippet = replyTo.content.take(60)
        .replace("\n", " ")
        .trim()
    // The leading "> " is markdown's quote syntax, and the blank line ends the quote so the reply
    // text starts its own paragraph.
    return "> $snippet\n\n$text"
}

// Splits a trailing [[media]] ... [[/media]] block off the message content.
// Each non-blank line in the block is "name|path|mime|size", as the view model writes it.
private fun parseMediaBlock(content: String): Pair<String, List<ChatAttachment>> {
    // Only the first "[[media]]" marker counts; content without one is returned whole with no
    // attachments.
    val start = content.indexOf("[[media]]")
    if (start == -1) return content to emptyList()
    // The closing marker is searched from the opening one, so a "[[/media]]" earlier in the text
    // is ignored.
    val end = content.indexOf("[[/media]]", start)
    // An unclosed block runs to the end of the content.
    val block = if (end == -1) {
        // For "see\n[[media]]\na.png|/f/a.png|image/png|2048\n[[/media]]" the block is the line
        // between the markers, giving one attachment a.png of 2048 bytes and the text "see".
        content.substring(start + "[[media]]".length)
    } else {
        content.substring(start + "[[media]]".length, end)
    }
    val attachments = block
        .split("\n")
        .mapNotNull { line ->
            val trimmed = line.trim()
            if (trimmed.isBlank()) return@mapNotNull null
            // Fields are split on every "|", so each of the four fields must itself be free of
            // that character.
            val parts = trimmed.split("|")
            // Lines with fewer than four fields are skipped, and fields beyond the fourth are
            // ignored.
            if (parts.size < 4) return@mapNotNull null
            val filename = parts[0]
            val path = parts[1]
            val mimetype = parts[2]
            // An unparseable size becomes 0, which displays as "0 B".
            val size = parts.getOrNull(3)?.toLongOrNull() ?: 0L
            ChatAttachment(filename, path, mimetype, size)
        }
    // Anything after the media block is dropped along with it. Only the text before the opening
    // marker is kept.
    val cleanedText = content.substring(0, start).trim()
    return cleanedText to attachments
}

/**
 * Divides the count by 1024 per step up to GB and prints at most one decimal, only when the scaled
 * value is below 10.
 */
internal fun formatBytes(size: Long): String {
    // Negative counts share the "0 B" result with zero, so the loop below only ever sees positive
    // values.
    if (size <= 0) return "0 B"
    val units = arrayOf("B", "KB", "MB", "GB")
    var value = size.toFloat()
    var index = 0
    // The index cap stops at GB, so larger sizes stay in GB; 5 TB shows as "5120 GB".
    while (value >= 1024f && index < units.size - 1) {
        value /= 1024f
        index += 1
    }
    // For example, 1536 shows as "1.5 KB" and 10240 as "10 KB". Bytes never get a decimal.
    val display = if (value >= 10f || index == 0) {
        // toInt truncates rather than rounds, so 11161 bytes, about 10.9 KB, shows as "10 KB".
        value.toInt().toString()
    } else {
        "%.1f".format(value)
    }
    // The one-decimal form comes from String.format, which uses the default locale, so the decimal
    // separator may be a comma on some devices.
    return "$display ${units[index]}"
}

/*
 * The flat chat message row. It shows one message with its avatar, name,
 * thinking steps, markdown body, attachments, receipt and copy/reply menu.
 */
@Composable
fun FlatChatMessage(
    message: ChatMessage,
    agentName: String,
    grouped: Boolean,
    isDarkTheme: Boolean = false,
    photoPath: String = "",
    liveSteps: List<String> = emptyList(),
    agentReceipt: String = "",
    onReply: ((ChatMessage) -> Unit)? = null,
    onCopy: ((ChatMessage) -> Unit)? = null
) {
    // Any role other than "user" is drawn as the agent, with its photo and agentName.
    val isUser     = message.role == "user"
    // Simple check - just show thinking placeholder if content is exactly "thinking"
    val isThinking = message.content == "thinking" && !isUser
    // The accent comes from the composition local, so it follows whatever theme provider wraps the
    // row rather than isDarkTheme.
    val accent     = LocalAccent.current
    val tp         = textPrimary(isDarkTheme)
    val ts         = textSecondary(isDarkTheme)
    // Menu visibility is kept per row, so opening one message's menu does not affect others.
    var showMenu   by remember { mutableStateOf(false) }

    // Parse MEDIA block from content for attachments.
    val parsed = if (isThinking) Pair("", emptyList<ChatAttachment>()) else remember(message.content) { parseMediaBlock(message.content) }
    // For the thinking placeholder both parts are empty, and the body and attachment branch below
    // never runs.
    val displayContent = parsed.first
    val parsedAttachments = parsed.second

    // Wrapper Box so the DropdownMenu anchors to the message row; tapping the row
    // opens the menu when there is something to copy or reply to.
    Box {
        // The row is clickable only when the message is not the thinking placeholder and at least
        // one of onCopy or onReply is given, so the menu never opens with no items.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = !isThinking && (onCopy != null || onReply != null)) { showMenu = true }
                .padding(horizontal = 4.dp)
                .padding(top = if (grouped) 2.dp else 12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The 46.dp spacer equals the 38.dp avatar plus the 8.dp gap after it, so a grouped
            // message's body lines up with the first message of its group.
            if (grouped) {
                Spacer(Modifier.width(46.dp))
            } else {
                // User avatars are a generic person icon on a 20% accent circle; no photo is used
                // for the user.
                if (isUser) {
                    Box(
                        modifier = Modifier.size(38.dp).clip(CircleShape)
                            .background(accent.copy(alpha = 0.20f)),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(imageVector = Icons.Filled.Person,
                            contentDescription = "Me",
                            modifier = Modifier.size(20.dp),
                        tint = accent)
                    }
                } else {
                    // The agent avatar comes from photoPath through profilePainter and is clipped
                    // to a 38.dp circle, the same size as the user's.
                    Image(
                        painter = profilePainter(photoPath),
                        contentDescription = agentName,
                        modifier = Modifier.size(38.dp).clip(CircleShape)
                    )
                }
                // This gap separates the 38.dp avatar from the message column.
                Spacer(Modifier.width(8.dp))
            }
            // weight(1f) gives the column all the width left after the avatar or indent, so long
            // text wraps inside it rather than pushing past the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The name line and the avatar appear only on the first message of a group;
                // grouped follow-ups show just the body.
                if (!grouped) {
                    // The name is clipped to one ellipsized line so a long agentName cannot push
                    // the body down.
                    Text(
                        text       = if (isUser) "Me" else agentName,
                        color      = if (isUser) accent else tp,
                        fontSize   = 13.sp,
                        fontWeight = FontWeight.Bold,
                        overflow   = TextOverflow.Ellipsis,
                        maxLines   = 1,
                    )
                    Spacer(Modifier.height(2.dp))
                }

                // Thinking / live step progress
                if (isThinking) {
                    // If we have live steps, show a checklist-style progress display.
                    // Completed steps get a check; the last (active) step gets a
                    // small spinner.
                    if (liveSteps.isNotEmpty()) {
                        // liveSteps is read only inside this thinking branch, so once real content
                        // replaces "thinking" any leftover steps are no longer drawn.
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            // Only the final entry counts as active and gets the spinner; every
                            // earlier entry is shown as done. With a single step, only the spinner
                            // appears.
                            liveSteps.forEachIndexed { idx, step ->
                                val isLast = idx == liveSteps.lastIndex
                                Row(
                                    modifier = Modifier.padding(vertical = 1.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    if (isLast) {
                                        // Active step — small spinner
                                        CircularProgressIndicator(
                                            modifier = Modifier.size(12.dp),
                                            color = tp,
                                            strokeWidth = 1.5.dp
                                        )
                                    } else {
                                        // Completed step — check
                                        Icon(
                                            imageVector = Icons.Filled.Check,
                                            contentDescription = null,
                                            modifier = Modifier.size(12.dp),
                                            tint = accent
                                        )
                                    }
                                    Spacer(Modifier.width(6.dp))
                                    // Finished steps are dimmed to 60% of the primary text color
                                    // so the active step stands out.
                                    Text(
                                        text = step,
                                        color = if (isLast) tp else tp.copy(alpha = 0.6f),
                                        fontSize = 12.sp,
                                        overflow = TextOverflow.Ellipsis,
                                        maxLines = 1,
                                    )
                                }
                            }
                        }
                    } else {
                        // No steps yet — fall back to the pulsing-dots placeholder
                        Row(
                            modifier = Modifier.padding(vertical = 4.dp),
                            horizontalArrangement = Arrangement.spacedBy(5.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // There are three dots, each fading between 0.4 and 1.0 alpha over 600
                            // ms and reversing. Start delays of 0, 200 and 400 ms offset them into
                            // a wave. Each transition gets its own label from the index.
                            repeat(3) { idx ->
                                val anim by rememberInfiniteTransition(label = "td$idx").animateFloat(
                                    initialValue = 0.4f, targetValue = 1.0f,
                                    animationSpec = infiniteRepeatable(tween(600, delayMillis = idx * 200), RepeatMode.Reverse),
                                    label = "thinkingDot$idx"
                                )
                                // A 4.dp corner radius on an 8.dp box makes each dot a full
                                // circle.
                                Box(modifier = Modifier.size(8.dp).clip(RoundedCornerShape(4.dp))
                                    .background(accent.copy(alpha = anim)))
                            }
                        }
                    }
                } else {
                    // Show ONLY the clean text - keep it simple!
                    if (displayContent.isNotBlank()) {
                        // Body text is drawn at 95% of the primary text color.
                        MarkdownContent(displayContent, isDarkTheme, textColor = tp.copy(alpha = 0.95f))
                    }
                    // If we have attachments from MEDIA block, show them
                    if (parsedAttachments.isNotEmpty()) {
                        // The gap is added only when text sits above the grid, so attachment-only
                        // messages start flush under the name.
                        if (displayContent.isNotBlank()) Spacer(Modifier.height(6.dp))
                        // The primary and secondary text colors are handed to the grid as its
                        // image and muted tints.
                        AttachmentGrid(attachments = parsedAttachments, isDarkTheme = isDarkTheme, imageTint = tp, mutedTint = ts)
                    }
                }

                // Delivery receipt pill under the message: surface color in dark theme,
                // white with a slight shadow in light theme.
                if (agentReceipt.isNotBlank()) {
                    // In light theme the white pill gets a 1.dp shadow to separate it from the
                    // background. In dark theme it uses the surface color with no shadow.
                    val pillBg = if (isDarkTheme) MaterialTheme.colorScheme.surface else white
                    // The pill depends only on agentReceipt, so it appears under user and agent
                    // messages alike and also under the thinking placeholder.
                    Surface(
                        modifier = Modifier.padding(top = 3.dp),
                        shape = RoundedCornerShape(10.dp),
                        color = pillBg,
                        tonalElevation = 0.dp,
                        shadowElevation = if (isDarkTheme) 0.dp else 1.dp
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Any non-blank receipt other than "typing" or "done" falls through to
                            // the eyes emoji. A blank receipt shows no pill at all.
                            when (agentReceipt) {
                                "typing" -> {
                                    // Color.Unspecified leaves the emoji's color to the
                                    // surrounding text style instead of forcing tp or ts on it.
                                    Text(text = "✍️",
                                        color = Color.Unspecified,
                                    fontSize = 10.sp)
                                    Spacer(Modifier.width(4.dp))
                                    Text(
                                        text = "typing…",
                                        color = ts,
                                        fontSize = 10.sp
                                    )
                                }
                                "done" -> Text(text = "✅",
                                    color = Color.Unspecified,
                                    fontSize = 10.sp)
                                else -> Text(text = "👀",
                                    color = Color.Unspecified,
                                    fontSize = 10.sp)
                            }
                        }
                    }
                }
            }
        }
        // The menu is left out while thinking, which matches the disabled click on the row.
        if (!isThinking) {
            // The menu sits in the same Box as the row, so it opens anchored to the tapped
            // message, and an outside tap closes it through onDismissRequest.
            DropdownMenu(
                expanded = showMenu,
                onDismissRequest = { showMenu = false }
            ) {
                // Each item appears only when its callback is given. Each closes the menu before
                // handing the message to the callback.
                if (onCopy != null) {
                    DropdownMenuItem(
                        text = { Text("Copy") },
                        leadingIcon = { Icon(Icons.Filled.ContentCopy, contentDescription = null) },
                        onClick = {
                            showMenu = false
                            onCopy(message)
                        }
                    )
                }
                if (onReply != null) {
                    DropdownMenuItem(
                        text = { Text("Reply") },
                        leadingIcon = { Icon(Icons.Filled.Reply, contentDescription = null) },
                        onClick = {
                            showMenu = false
                            onReply(message)
                        }
                    )
                }
            }
        }
    }
}
