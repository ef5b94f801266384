/*
 * Draws one tappable list row for an agent: a round photo, the name with an optional time in the
 * accent colour, a one-line preview, and a wrapping line of small badges below. AgentChatRow works
 * out the colours and the preview text, then passes the agent and its optional metadata to
 * AgentBadgesRow. AgentBadgesRow picks which badges to show from the agent's connection fields
 * and, when meta is present, from its model, cron, skill and media fields. Every badge goes
 * through MetaBadge, either directly or through MetaBadgeIcon and MetaBadgeIconText, which add a
 * 12 dp icon tinted with the primary text colour.
 */
package com.melbetor.angels.ui.screen

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbetor.angels.R
import com.melbetor.angels.data.Agent
import com.melbetor.angels.data.AgentMeta
import com.melbetor.angels.feature.profile.profilePainter
import com.melbetor.angels.ui.theme.LocalAccent
import com.melbetor.angels.ui.theme.bgPrimary
import com.melbetor.angels.ui.theme.textPrimary
import com.melbetor.angels.ui.theme.textSecondary

/**
 * Empty strings for lastPreview and lastTime mean no value is known: the preview falls back to
 * other fields and the time is left out. A null meta leaves only the connection badges.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun AgentChatRow(
    agent: Agent,
    modifier: Modifier = Modifier,
    isDarkTheme: Boolean = false,
    onClick: () -> Unit = {},
    onLongPress: () -> Unit = {},
    photoPath: String = "",
    serverBadge: String = "",
    lastPreview: String = "",
    lastTime: String = "",
    meta: AgentMeta? = null
) {
    // Three colours come from isDarkTheme, while the accent is read from the LocalAccent
    // composition local, so it follows whatever value is provided above this row.
    val waBg    = bgPrimary(isDarkTheme)
    val waText  = textPrimary(isDarkTheme)
    val waGray  = textSecondary(isDarkTheme)
    val waGreen = LocalAccent.current
    // Picks the preview from the last message, then persona, phone or status.
    val previewText = when {
        // isNotBlank skips whitespace-only values too, so a lastPreview of "  " falls through to
        // persona, and so on down to the fixed text.
        lastPreview.isNotBlank() -> lastPreview
        agent.persona.isNotBlank() -> agent.persona
        agent.phone.isNotBlank() -> agent.phone
        agent.status.isNotBlank() -> agent.status
        else -> "Sem interações"
    }
    // A blank lastTime becomes "", which the check further down uses to leave the time Text out
    // entirely.
    val timeText = if (lastTime.isNotBlank()) lastTime else ""

    // Renders the agent with profile photo, name, time and last message preview.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .combinedClickable(
                onClick = onClick,
                onLongClick = onLongPress
            ),
        color = waBg,
        tonalElevation = 0.dp
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(start = 16.dp)) {
            // The 74 dp minimum keeps rows the same height when there are few badges, and the row
            // grows when badges wrap onto more lines.
            Row(
                modifier = Modifier.fillMaxWidth().heightIn(min = 74.dp).padding(top = 9.dp, end = 8.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box {
                    Image(
                        painter = profilePainter(photoPath),
                        contentDescription = agent.name,
                        modifier = Modifier.size(56.dp).clip(CircleShape)
                    )
                }
                Spacer(modifier = Modifier.width(12.dp))

                // weight(1f) gives this column the width left after the 56 dp photo and 12 dp
                // spacer, so its single-line texts have a fixed width to ellipsize against.
                Column(modifier = Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Weighting the name pushes the time to the right edge, so a long name is
                        // cut with an ellipsis instead of squeezing out the time.
                        Text(
                            text = agent.name,
                            color = waText,
                            fontWeight = FontWeight.SemiBold,
                            fontSize = 16.sp,
                            modifier = Modifier.weight(1f),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        if (timeText.isNotBlank()) {
                            Text(
                                text = timeText,
                                color = waGreen,
                                fontSize = 12.sp,
                                maxLines = 1
                            )
                        }
                    }

                    Spacer(modifier = Modifier.height(3.dp))

                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = previewText,
                            color = waGray,
                            fontSize = 14.sp,
                            modifier = Modifier.weight(1f),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    Spacer(modifier = Modifier.height(2.dp))
                    // Badges sit under the preview inside the same weighted column, so they wrap
                    // within the text width, not the full row.
                    AgentBadgesRow(agent, meta, isDarkTheme)
                }
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AgentBadgesRow(agent: Agent, meta: AgentMeta?, isDarkTheme: Boolean) {
    // FlowRow moves badges onto a new line when the width runs out, with 4 dp gaps both across and
    // down.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        modifier = Modifier
    ) {
        // Connection Badges
        if (agent.whatsapp) MetaBadge(isDarkTheme) { Text("💬", fontSize = 10.sp) }
        // telegram gets a badge whenever it is non-empty, while whatsapp is read as a plain flag.
        if (agent.telegram.isNotEmpty()) MetaBadge(isDarkTheme) { Text("✈️", fontSize = 10.sp) }

        // Metadata Badges
        meta?.let { m ->
            if (m.model.isNotBlank()) {
                // Example: "deepseek/deepseek-chat-v3" becomes "deepseek-chat-v3" and then
                // "deepseek-chat". A model with no '/' is kept whole, and one with no '-' stays a
                // single part.
                val rawModelName = m.model.substringAfterLast('/')
                val firstTwoParts = rawModelName.split('-').take(2).joinToString("-")
                // The match is run on the full model string, so a provider prefix before the '/'
                // also selects the DeepSeek image badge.
                if (m.model.contains("deepseek", ignoreCase = true)) {
                    MetaBadge(isDarkTheme) {
                        Image(
                            painter = painterResource(id = R.drawable.ic_deepseek),
                            contentDescription = "DeepSeek",
                            modifier = Modifier.size(12.dp)
                        )
                        // Built inline with MetaBadge because the icon here is a drawable resource
                        // rather than an ImageVector.
                        Text(firstTwoParts, fontSize = 10.sp, color = textPrimary(isDarkTheme))
                    }
                } else {
                    MetaBadgeIconText(isDarkTheme, Icons.Filled.Psychology, firstTwoParts)
                }
            }
            // Only a positive cron count is shown; zero hides the badge.
            if (m.crons > 0) {
                MetaBadgeIconText(isDarkTheme, Icons.Filled.Schedule, m.crons.toString())
            }
            if (m.skills) {
                // Once the skills flag is set, the count is shown even when it is 0.
                MetaBadgeIconText(isDarkTheme, Icons.Filled.Extension, m.skillsCount.toString())
            }
            // Each media flag adds its own badge, always in the order vision, microphone, speaker.
            if (m.vision) MetaBadgeIcon(isDarkTheme, Icons.Filled.Visibility)
            if (m.stt) MetaBadgeIcon(isDarkTheme, Icons.Filled.Mic)
            if (m.tts) MetaBadgeIcon(isDarkTheme, Icons.Filled.VolumeUp)
        }
    }
}

@Composable
private fun MetaBadge(isDarkTheme: Boolean, content: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit) {
    // The row is clipped to 4 dp rounded corners before the padding is applied, and its children
    // are centred vertically with 2 dp gaps.
    androidx.compose.foundation.layout.Row(
        modifier = Modifier
            .clip(RoundedCornerShape(4.dp))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        content()
    }
}

@Composable
private fun MetaBadgeIcon(isDarkTheme: Boolean, icon: androidx.compose.ui.graphics.vector.ImageVector) {
    MetaBadge(isDarkTheme) {
        // The icon has no content description, so accessibility services skip it.
        androidx.compose.material3.Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = textPrimary(isDarkTheme)
        )
    }
}

@Composable
private fun MetaBadgeIconText(isDarkTheme: Boolean, icon: androidx.compose.ui.graphics.vector.ImageVector, label: String) {
    MetaBadge(isDarkTheme) {
        androidx.compose.material3.Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = textPrimary(isDarkTheme)
        )
        // The label carries the badge's value, such as the shortened model name or a count.
        Text(label, fontSize = 10.sp, color = textPrimary(isDarkTheme))
    }
}
