package com.melbetor.angels.ui.screen

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbetor.angels.data.ChatSessionInfo
import com.melbetor.angels.data.ChatSessionsResponse
import com.melbetor.angels.ui.theme.Gray300
import com.melbetor.angels.ui.theme.Gray700
import com.melbetor.angels.ui.theme.bgCard
import com.melbetor.angels.ui.theme.bgPrimary
import com.melbetor.angels.ui.theme.bgSurface
import com.melbetor.angels.ui.theme.textPrimary
import com.melbetor.angels.ui.theme.textSecondary
import com.melbetor.angels.viewmodel.AgentViewModel

/**
 * Reading the state's value during composition makes the caller recompose whenever the value
 * changes.
 */
private fun attachmentImageBitmap(imageBitmap: MutableState<Bitmap?>): Bitmap? =
    imageBitmap.value

/**
 * Writing the value makes every composable that reads this state recompose.
 */
private fun setAttachmentImageBitmap(imageBitmap: MutableState<Bitmap?>, value: Bitmap?) {
    imageBitmap.value = value
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatSessionsView(
    name: String,
    data: ChatSessionsResponse?,
    viewModel: AgentViewModel,
    isDarkTheme: Boolean = false,
    onBack: () -> Unit
) {
    // A null response is shown the same as an empty list, so the screen falls back to the "No chat
    // sessions yet" message.
    val sessions = data?.sessions ?: emptyList()
    val bg = bgPrimary(isDarkTheme)
    val surface = bgSurface(isDarkTheme)
    val card = bgCard(isDarkTheme)
    val fg = textPrimary(isDarkTheme)
    val muted = textSecondary(isDarkTheme)
    val subtle = if (isDarkTheme) Gray700 else Gray300

    Scaffold(
        topBar = {
            TopAppBar(
                title = { ChatSessionTitle(name, fg) },
                navigationIcon = { ChatSessionNavigationIcon(onBack, muted) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = bg,
                    titleContentColor = fg
                )
            )
        },
        containerColor = bg
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .background(bg),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            if (sessions.isEmpty()) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "No chat sessions yet",
                        color = muted,
                        fontSize = 14.sp
                    )
                }
            } else {
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    ChatSessionItems(sessions, card, viewModel, name, subtle, fg, muted)
                }
            }
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = surface
            ) {
                ChatSessionFooter(muted)
            }
        }
    }
}

@Composable
private fun ChatSessionTitle(name: String, fg: Color) {
    // For example, the name "Ava" gives the title "Ava — Chat Sessions".
    Text("$name — Chat Sessions", color = fg, fontSize = 15.sp, fontWeight = FontWeight.Bold)
}

@Composable
private fun ChatSessionNavigationIcon(onBack: () -> Unit, muted: Color) {
    IconButton(onClick = onBack) {
        // The AutoMirrored icon flips direction in right-to-left layouts.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = muted)
    }
}

/**
 * This is an extension on LazyListScope rather than a composable, so it adds its rows straight
 * into the LazyColumn that calls it.
 */
private fun LazyListScope.ChatSessionItems(
    sessions: List<ChatSessionInfo>,
    card: Color,
    viewModel: AgentViewModel,
    name: String,
    subtle: Color,
    fg: Color,
    muted: Color
) {
    // Keys must be unique across the list, since LazyColumn throws on a duplicate key. Keying by
    // session key keeps each row's state with its session when the list reorders or changes.
    items(sessions, key = { it.key }) { session ->
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { viewModel.openSession(name, session.key) },
            color = card,
            shape = RoundedCornerShape(8.dp)
        ) {
            Row(
                modifier = Modifier.padding(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weight gives the text column all the width left over, which keeps the arrow icon
                // at the right edge even with long titles.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = session.title,
                        color = fg,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = "${session.message_count} messages — ${session.relative_time}",
                        color = subtle,
                        fontSize = 10.sp
                    )
                }
                Icon(
                    Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    contentDescription = "Open",
                    tint = muted,
                    modifier = Modifier.size(20.dp)
                )
            }
        }
    }
}

@Composable
private fun ChatSessionFooter(muted: Color) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weighted spacer takes up the free space, so the footer text sits at the right end
        // even though the row is arranged from the start.
        Spacer(Modifier.weight(1f))
        Text("Full chat history — identical across channels", color = muted, fontSize = 11.sp)
    }
}
