package com.melbetor.angels.ui.screen

import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbetor.angels.data.ChatMessage
import com.melbetor.angels.data.PendingFile
import com.melbetor.angels.data.Settings
import com.melbetor.angels.feature.wallpaper.wallpaperFitToContentScale
import com.melbetor.angels.ui.theme.EdgeGlow
import com.melbetor.angels.ui.theme.GlassBox
import com.melbetor.angels.ui.theme.LocalAccent
import com.melbetor.angels.ui.theme.chatWallpaperLight
import com.melbetor.angels.ui.theme.textPrimary
import com.melbetor.angels.ui.theme.textSecondary
import com.melbetor.angels.ui.theme.white
import com.melbetor.angels.viewmodel.AgentViewModel
import java.io.File

/**
 * Chat screen for one agent thread. Messages, loading state and live steps come from the view
 * model. Draft text, picked attachments, the reply target and the upload flag are local UI state,
 * so they reset when this composable leaves composition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(name: String, viewModel: AgentViewModel, isDarkTheme: Boolean = false, onBack: () -> Unit) {
    val messages by viewModel.chatMessages.collectAsState()
    val isLoading by viewModel.chatLoading.collectAsState()
    val liveSteps by viewModel.chatLiveSteps.collectAsState()
    val chatReceipt by viewModel.chatReceipt.collectAsState()
    val listState = rememberLazyListState()
    var inputText by remember { mutableStateOf("") }
    val context = LocalContext.current
    var replyToMessage by remember { mutableStateOf<ChatMessage?>(null) }
    val settings = remember { Settings(context) }
    // Settings is built once per screen instance. These wallpaper values are wrapped in
    // derivedStateOf so readers recompose only when a derived value changes.
    val wallpaper by remember { derivedStateOf { settings.chatWallpaper } }
    val wallpaperAlpha by remember { derivedStateOf { settings.chatWallpaperAlpha } }
    val wallpaperFit by remember { derivedStateOf { settings.chatWallpaperFit } }
    val wallpaperBlur by remember { derivedStateOf { settings.chatWallpaperBlur } }
    var pendingFiles by remember { mutableStateOf<List<PendingFile>>(emptyList()) }
    var uploadingFiles by remember { mutableStateOf(false) }
    // The bitmap is decoded again only when the wallpaper path changes. Blank paths, "url:"
    // values, missing files, failed decodes and exceptions all give null, and then no wallpaper
    // image is drawn.
    val wallpaperBitmap = remember(wallpaper) {
        if (wallpaper.isBlank() || wallpaper.startsWith("url:")) null
        else try {
            val f = File(wallpaper)
            if (f.exists()) BitmapFactory.decodeFile(wallpaper)?.asImageBitmap() else null
        } catch (e: Exception) { null }
    }

    val chatBg = if (isDarkTheme) MaterialTheme.colorScheme.background else chatWallpaperLight
    val chatSurface = if (isDarkTheme) MaterialTheme.colorScheme.background else white
    val chatInput = if (isDarkTheme) MaterialTheme.colorScheme.surface else white
    val chatCard = if (isDarkTheme) MaterialTheme.colorScheme.surface else white
    val chatFg = textPrimary(isDarkTheme)
    val chatMuted = textSecondary(isDarkTheme)
    val accent = LocalAccent.current

    val filePickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { uris: List<Uri> ->
        pendingFiles = pendingFiles + uris.mapNotNull { uri ->
            try {
                // The name stays null if the query returns no cursor. Then the fallback below
                // applies.
                var name: String? = null
                // Size stays 0 when the provider reports no SIZE column or no rows.
                var size = 0L
                // Read name and size in one pass; the cursor is closed once use returns
                context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                    val nameIdx = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                    // This prefers the provider's display name and falls back to the last path
                    // segment, then to "file".
                    name = if (nameIdx >= 0 && cursor.moveToFirst()) cursor.getString(nameIdx)
                        else uri.lastPathSegment?.substringAfterLast('/') ?: "file"
                    val sizeIdx = cursor.getColumnIndex(android.provider.OpenableColumns.SIZE)
                    if (sizeIdx >= 0 && cursor.moveToFirst()) size = cursor.getLong(sizeIdx)
                }
                // This covers a null cursor. For a URI ending in ".../docs/report.pdf" it yields
                // "report.pdf".
                val fileName = name ?: uri.lastPathSegment?.substringAfterLast('/') ?: "file"
                // An unknown type is sent as a generic binary stream.
                val mime = context.contentResolver.getType(uri) ?: "application/octet-stream"
                // New picks are appended to the existing list. Picking the same URI twice adds it
                // twice. A cancelled picker returns an empty list and leaves the list unchanged.
                // If one URI throws, only that URI is dropped.
                PendingFile(uri, fileName, mime, size)
            } catch (e: Exception) { null }
        }
    }

    // This is keyed on both count and loading, so the list scrolls when a message is added or
    // loading starts or stops. Text changes inside the last message do not re-trigger it. With no
    // messages nothing scrolls.
    LaunchedEffect(messages.size, isLoading) {
        if (messages.isNotEmpty()) listState.animateScrollToItem(messages.size - 1)
    }

    Box(modifier = Modifier.fillMaxSize().background(chatBg)) {
    EdgeGlow(isDarkTheme, true, 140.dp)
    Scaffold(
        topBar = {
            Box(contentAlignment = Alignment.TopStart) {
                EdgeGlow(isDarkTheme)
                TopAppBar(
                    title = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(
                                modifier = Modifier
                                    .size(32.dp)
                                    .clip(CircleShape)
                                    .background(accent)
                            ) {
                                // The avatar initial is the first character of the name,
                                // uppercased. An empty name gives an empty avatar.
                                Text(
                                    name.take(1).uppercase(),
                                    color = Color.White,
                                    fontWeight = FontWeight.Bold,
                                    fontSize = 14.sp,
                                    textAlign = TextAlign.Center,
                                    modifier = Modifier.align(Alignment.Center)
                                )
                            }
                            Spacer(Modifier.width(8.dp))
                            Column {
                                Text(name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = chatFg)
                                // The subtitle appears only while the view model reports loading.
                                if (isLoading) Text("working…", style = MaterialTheme.typography.labelSmall,
                                    color = accent, fontSize = 10.sp)
                            }
                        }
                    },
                    navigationIcon = {
                        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = chatMuted) }
                    },
                    actions = {
                        IconButton(onClick = { viewModel.clearChat() }) {
                            // Clearing goes straight to the view model with no confirmation step.
                            Icon(Icons.Default.DeleteSweep, "Clear", tint = chatMuted)
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = chatSurface,
                        titleContentColor = chatFg
                    )
                )
            }
        },
        containerColor = chatBg
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Wallpaper background
            if (wallpaperBitmap != null) {
                // Scale up slightly with the blur so the blurred edges stay covered
                val scale = 1f + (wallpaperBlur / 240f)
                Image(
                    bitmap = wallpaperBitmap,
                    contentDescription = "Wallpaper",
                    modifier = Modifier
                        .fillMaxSize()
                        .then(if (wallpaperBlur > 0f) Modifier.scale(scale).blur(wallpaperBlur.dp) else Modifier),
                    contentScale = wallpaperFitToContentScale(wallpaperFit),
                    alpha = wallpaperAlpha,
                )
            }
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                state = listState,
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 10.dp)
            ) {
                itemsIndexed(messages) { index, msg ->
                    val accent = LocalAccent.current
                    // Any sender other than "you" is laid out as the agent, on the left with an
                    // avatar.
                    val leftAligned = msg.from != "you"
                    // Show grouped timestamp when date changes between consecutive messages
                    if (index > 0 && msg.ts > 0 && messages[index - 1].ts > 0) {
                        // Dates are formatted as yyyy-MM-dd in the default time zone. Comparing
                        // these strings groups messages by calendar day, not by a 24-hour gap.
                        val prevDate = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault()).format(java.util.Date(messages[index - 1].ts))
                        val currDate = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault()).format(java.util.Date(msg.ts))
                        if (prevDate != currDate) {
                            val today = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault()).format(java.util.Date())
                            val yesterday = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())
                                .format(java.util.Date(System.currentTimeMillis() - 86400000))
                            // Only the current message's date is labelled, so the separator names
                            // the day that starts here.
                            val dayLabel = when (currDate) {
                                today -> "Today"
                                yesterday -> "Yesterday"
                                else -> com.melbetor.angels.ui.screen.formatMsgDateLabel(msg.ts)
                            }
                            Box(Modifier.fillMaxWidth().padding(vertical = 6.dp), Alignment.Center) {
                                Surface(shape = RoundedCornerShape(6.dp), color = chatSurface) {
                                    Text(dayLabel, style = MaterialTheme.typography.labelSmall,
                                        color = chatMuted, modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp),
                                        fontSize = 10.sp)
                                }
                            }
                        }
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(
                            start = if (leftAligned) 8.dp else if (isDarkTheme) 35.dp else 70.dp,
                            end = if (leftAligned) 6.dp else 8.dp, top = 3.dp, bottom = 3.dp
                        ),
                        horizontalArrangement = if (leftAligned) Arrangement.Start else Arrangement.End
                    ) {
                        if (leftAligned) {
                            Box(
                                modifier = Modifier
                                    .padding(top = 8.dp, end = 5.dp)
                                    .size(24.dp)
                                    .clip(CircleShape)
                                    .background(
                                        androidx.compose.ui.graphics.Brush.sweepGradient(
                                            listOf(
                                                androidx.compose.ui.graphics.Color(0xFFFF0000),
                                                androidx.compose.ui.graphics.Color(0xFFFF7F00),
                                                androidx.compose.ui.graphics.Color(0xFFFFFF00),
                                                androidx.compose.ui.graphics.Color(0xFF00FF00),
                                                androidx.compose.ui.graphics.Color(0xFF0000FF),
                                                androidx.compose.ui.graphics.Color(0xFF8B00FF),
                                                androidx.compose.ui.graphics.Color(0xFFFF0000),
                                            )
                                        )
                                    ),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    name.take(1).uppercase(),
                                    style = MaterialTheme.typography.labelSmall,
                                    fontWeight = FontWeight.Bold,
                                    color = androidx.compose.ui.graphics.Color.White,
                                    fontSize = 9.sp
                                )
                            }
                        }
                        // The top corner away from the sender's side is rounder: 12dp against
                        // 10dp.
                        Surface(
                            shape = RoundedCornerShape(
                                topStart = if (!leftAligned) 12.dp else 10.dp,
                                topEnd = if (leftAligned) 12.dp else 10.dp,
                                bottomStart = 10.dp, bottomEnd = 10.dp
                            ),
                            color = when {
                                !leftAligned -> accent
                                // In dark theme the agent message currently receiving live steps
                                // gets a faint accent tint instead of the normal surface.
                                isDarkTheme -> {
                                    // The target is the last non-"you" message, found by equality.
                                    val isThis = liveSteps.isNotEmpty() && msg == messages.lastOrNull { it.from != "you" }
                                    if (isThis) accent.copy(alpha = 0.15f) else messageSurface(isDarkTheme)
                                }
                                else -> chatSurface
                            },
                            tonalElevation = 2.dp,
                            shadowElevation = 0.5.dp
                        ) {
                            // The user branch draws the "you" label and white text on an accent
                            // surface. The agent branch draws the thread name and defers the body
                            // to MessageBubble.
                            if (!leftAligned) {
                            // User message — accent bar on the left, label right-aligned
                            Column {
                                Row(Modifier.padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.Top) {
                                    Box(Modifier.width(3.dp).width(3.dp).fillMaxWidth(0.004f).background(accent))
                                    Spacer(Modifier.width(4.dp))
                                    Column {
                                        Text("you", style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold,
                                            color = Color.White.copy(alpha = 0.7f), fontSize = 10.sp, textAlign = TextAlign.End, modifier = Modifier.fillMaxWidth())
                                        com.melbetor.angels.ui.screen.FormattedTextView(msg.text, Color.White,
                                            style = MaterialTheme.typography.bodyMedium.copy(fontSize = 13.sp))
                                    }
                                }
                            }
                            } else {
                            // Agent message — 3px bar in the thread color on the left
                            val nameColor = threadColor(name)
                            Row(Modifier.padding(horizontal = 7.dp, vertical = 5.dp), verticalAlignment = Alignment.Top) {
                                Box(Modifier.width(3.dp).fillMaxWidth(0.004f).background(nameColor))
                                Spacer(Modifier.width(4.dp))
                                Column {
                                Text(name, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold, color = nameColor, fontSize = 10.sp)
                                    // This uses the same rule as the tint above. While steps
                                    // stream in, the newest agent message shows progress instead
                                    // of its bubble.
                                    val isLiveMessage = liveSteps.isNotEmpty() && msg == messages.lastOrNull { it.from != "you" }
            // ThinkingBlock is skipped when the text already contains "<plan>". In that case the
            // live message shows only its name label until liveSteps empties.
            if (isLiveMessage && !msg.text.contains("<plan>")) {
                ThinkingBlock(liveSteps, chatMuted, accent)
            }
            // The bubble, with its reply action, appears only once the message is no longer live.
            if (!isLiveMessage) {
                            MessageBubble(msg, chatFg, chatMuted, isDarkTheme, onReply = { replyToMessage = msg }, showInlineTools = false)
            }
                                }
                            }
                            }
                        }
                    }
                }
                // This placeholder shows only before the first message arrives. After that,
                // progress shows in the live message and the top bar.
                if (isLoading && messages.isEmpty()) item {
                    val accent = LocalAccent.current
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(6.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        LoadingIndicator(accent, 11.dp)
                        Spacer(Modifier.width(4.dp))
                        Text("Working…", style = MaterialTheme.typography.labelSmall, color = accent)
                    }
                }
            }

            // ── Attachment previews ──
            if (pendingFiles.isNotEmpty()) {
                Surface(modifier = Modifier.fillMaxWidth(), color = chatSurface, tonalElevation = 0.dp) {
                    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp))
                    {
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Items are keyed by position. Removing one uses list minus element,
                            // which drops the first equal entry.
                            items(pendingFiles.size) { index ->
                                val file = pendingFiles[index]
                                Surface(
                                    shape = RoundedCornerShape(8.dp),
                                    color = chatCard,
                                    shadowElevation = 1.dp,
                                ) {
                                    Row(
                                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        // The icon is picked by MIME prefix: image, text, or
                                        // anything else.
                                        Text(
                                            text = if (file.mime.startsWith("image/")) "🖼 " else if (file.mime.startsWith("text/")) "📄 " else "📎 ",
                                            fontSize = 14.sp,
                                        )
                                        // The name is cut to 16 characters before layout. Ellipsis
                                        // covers any remaining overflow.
                                        Text(
                                            text = file.name.take(16),
                                            style = MaterialTheme.typography.labelSmall,
                                            color = chatFg,
                                            fontSize = 9.sp,
                                            maxLines = 1,
                                            overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                                        )
                                        Spacer(Modifier.width(4.dp))
                                        Icon(
                                            Icons.Default.Close,
                                            "Remove",
                                            tint = chatMuted,
                                            modifier = Modifier.size(12.dp).clickable { pendingFiles = pendingFiles - file },
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // ── Reply preview ──
            if (replyToMessage != null) {
                // This is read once into a local, so the whole preview uses the same non-null
                // message checked just above.
                val reply = replyToMessage!!
                Surface(modifier = Modifier.fillMaxWidth(), color = chatSurface, tonalElevation = 0.dp) {
                    Row(modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)) {
                        // Accent bar on the left
                        Box(modifier = Modifier.width(3.dp).width(3.dp).fillMaxWidth(0.004f).background(accent))
                        Spacer(Modifier.width(4.dp))
                        Box(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(4.dp)).background(accent.copy(alpha = 0.06f))) {
                            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 4.dp).height(32.dp), verticalAlignment = Alignment.CenterVertically) {
                                Column {
                                    Text(
                                        "Replying to ${reply.from}",
                                        style = MaterialTheme.typography.labelSmall,
                                        fontWeight = FontWeight.Bold,
                                        color = accent,
                                        fontSize = 10.sp,
                                    )
                                    // The preview shows at most 80 characters on one line.
                                    Text(
                                        reply.text.take(80),
                                        style = MaterialTheme.typography.labelSmall,
                                        color = chatMuted,
                                        fontSize = 10.sp,
                                        maxLines = 1,
                                    )
                                }
                            }
                        }
                        // Clearing here drops only the reply target. Typed text and attachments
                        // are kept.
                        IconButton(
                            onClick = { replyToMessage = null },
                            modifier = Modifier.size(14.dp)
                        ) {
                            Icon(Icons.Default.Close, "Cancel", tint = accent, modifier = Modifier.size(14.dp))
                        }
                    }
                }
            }
            // Offset above GlassBox — use a Box with no height, overflow visible
            Box(Modifier.fillMaxWidth().height(0.dp), contentAlignment = Alignment.TopStart) {
            // The hint shows only while the draft is "/" or "/" plus one character. It disappears
            // once a longer command is typed.
            if (inputText.startsWith("/") && inputText.length <= 2) {
                // The hint is shifted 80dp up so it sits above the input bar instead of under it.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp)
                        .offset(y = (-80).dp),
                    shape = RoundedCornerShape(12.dp),
                    color = chatCard,
                    shadowElevation = 4.dp,
                ) {
                    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp)) {
                        Text("/plan <task>", style = MaterialTheme.typography.labelSmall,
                            color = chatMuted, fontSize = 11.sp)
                        Text("/done — mark plan complete", style = MaterialTheme.typography.labelSmall,
                            color = chatFg, fontSize = 11.sp)
                        Text("/status — show plan status", style = MaterialTheme.typography.labelSmall,
                            color = chatFg, fontSize = 11.sp)
                    }
                }
            }
            }
            // The input bar stays last in the column. The list above takes the remaining height
            // through weight(1f), so previews and the reply strip push the list up rather than
            // overlap it.
            GlassBox(
                null,
                chatSurface,
                Modifier.fillMaxWidth()
            ) {
                // Draft text, attachments, upload flag and reply target live in this screen. They
                // are passed down with setters, so the bar can change them only through these
                // callbacks.
                InputBarContent(
                    accent = accent,
                    chatFg = chatFg,
                    chatInput = chatInput,
                    accentLight = accent,
                    filePickerLauncher = filePickerLauncher,
                    context = context,
                    isLoading = isLoading,
                    isUploading = uploadingFiles,
                    inputText = inputText,
                    onInputChange = { inputText = it },
                    viewModel = viewModel,
                    name = name,
                    onIsLoading = { },
                    onIsUploading = { uploadingFiles = it },
                    pendingFiles = pendingFiles,
                    onPendingFilesChange = { pendingFiles = it },
                    replyTo = replyToMessage,
                    onReplyToChange = { replyToMessage = it }
                )
            }
            }
        }
    }
    }
}
