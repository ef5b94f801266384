/*
 * Shows a read-only, scrollable list of feed entries from a nullable FeedResponse, under a top bar
 * with a back button that calls onBack. FeedView takes its palette from subColors for the chosen
 * theme and shows either a "No items." line or one FeedRow per item. Each FeedRow takes the same
 * palette from isDarkTheme again and asks channelIcon for a drawable. It puts placeholder text in
 * for blank channel, status and title, and leaves out blank optional fields.
 */
package com.melbetor.angels.feature.feed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbetor.angels.R
import com.melbetor.angels.data.FeedItem
import com.melbetor.angels.data.FeedResponse
import com.melbetor.angels.ui.screen.SubScreen
import com.melbetor.angels.ui.screen.subColors
import java.util.Locale

/**
 * Generic read-only feed sub-screen backed by FeedResponse.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FeedView(
    name: String,
    data: FeedResponse?,
    isDarkTheme: Boolean = false,
    onBack: () -> Unit,
) {
    val c = subColors(isDarkTheme)
    // When data is null, or its items are null, this falls back to an empty list, so "not loaded"
    // and "loaded but empty" both show the same empty-state text.
    val items = data?.items ?: emptyList()
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(name, fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = c.fg)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = c.bg, titleContentColor = c.fg),
            )
        },
    ) { padding ->
        SubScreen(isDarkTheme) {
            // Modifier order matters: the Scaffold padding comes first so content clears the top
            // bar, then the 16/8dp inset. Scrolling is applied last, so the padding stays outside
            // the scrolled region.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (items.isEmpty()) {
                    Text("No items.", color = c.muted)
                } else {
                    // Every item is composed at once in response order; the Column builds no lazy
                    // list, and scrolls since SubScreen does not.
                    items.forEach { item -> FeedRow(item, isDarkTheme) }
                }
            }
        }
    }
}

/**
 * Matches the channel after lowercase(), so "YouTube" or "YOUTUBE" both map to ic_youtube. Any
 * other value, blank included, returns null and the row shows only the text label.
 */
private fun channelIcon(channel: String): Int? = when (channel.lowercase()) {
    "telegram" -> R.drawable.ic_telegram
    "youtube"  -> R.drawable.ic_youtube
    "x"        -> R.drawable.ic_x
    "whatsapp" -> R.drawable.ic_whatsapp
    else       -> null
}

@Composable
private fun FeedRow(item: FeedItem, isDarkTheme: Boolean) {
    val c = subColors(isDarkTheme)
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = c.surface,
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // SpaceBetween pins the channel label group to the left edge and the status text to
            // the right edge of the header.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    val icon = channelIcon(item.channel)
                    if (icon != null) {
                        // Color.Unspecified keeps the drawable's own colors rather than tinting it
                        // with the content color.
                        Icon(
                            painter = painterResource(icon),
                            contentDescription = item.channel,
                            modifier = Modifier.size(14.dp),
                            tint = Color.Unspecified,
                        )
                        // The spacer is added only with an icon, so labels of unrecognised
                        // channels start flush at the left.
                        Spacer(Modifier.width(4.dp))
                    }
                    // The label is the channel uppercased, e.g. "telegram" becomes "TELEGRAM"; a
                    // blank channel reads "UNKNOWN".
                    Text(
                        text = item.channel.ifBlank { "unknown" }.uppercase(),
                        color = c.fg, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                    )
                }
                // A blank status is replaced by "feed" so the right side of the header never
                // renders empty.
                Text(item.status.ifBlank { "feed" }, color = c.subtle, fontSize = 11.sp)
            }
            // The title is capped at two lines with an ellipsis; a blank title shows "(untitled)".
            Text(
                text = item.title.ifBlank { "(untitled)" },
                color = c.fg,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // Blank optional fields are left out entirely rather than rendered empty, so spacedBy
            // adds no 6dp gap for them.
            if (item.from.isNotBlank()) {
                Text(
                    item.from,
                    color = c.muted,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The body is cut to four lines with an ellipsis, which keeps long entries from
            // dominating the list.
            if (item.body.isNotBlank()) {
                Text(
                    item.body,
                    color = c.fg,
                    fontSize = 13.sp,
                    maxLines = 4,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The timestamp string is shown as received, without any parsing or formatting.
            if (item.ts.isNotBlank()) {
                Text(item.ts, color = c.subtle, fontSize = 10.sp)
            }
        }
    }
}
