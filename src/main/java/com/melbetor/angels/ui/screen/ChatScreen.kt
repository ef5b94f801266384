/*
 * Renders an agent chat screen and its session list. ChatScreen collects the view model's message,
 * loading, live-step and receipt flows and keeps local state for the draft, the reply target, the
 * picked files and an upload flag. It draws an optional decoded wallpaper behind the message list,
 * then stacks any attachment chips, a reply strip, a slash-command hint and InputBarContent, which
 * writes back to that state through callbacks. Image attachments are fetched lazily from the first
 * configured server with a bearer key, and ChatSessionsView lists sessions as clickable cards with
 * an empty-state text.
 */
package com.melbetor.angels.ui.screen

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.AudioFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbetor.angels.data.ChatMessage
import com.melbetor.angels.data.ChatSessionInfo
import com.melbetor.angels.data.ChatSessionsResponse
import com.melbetor.angels.data.PendingFile
import com.melbetor.angels.data.Settings
import com.melbetor.angels.feature.wallpaper.wallpaperFitToContentScale
import com.melbetor.angels.ui.theme.EdgeGlow
import com.melbetor.angels.ui.theme.GlassBox
import com.melbetor.angels.ui.theme.Gray300
import com.melbetor.angels.ui.theme.Gray700
import com.melbetor.angels.ui.theme.LocalAccent
import com.melbetor.angels.ui.theme.bgCard
import com.melbetor.angels.ui.theme.bgPrimary
import com.melbetor.angels.ui.theme.bgSurface
import com.melbetor.angels.ui.theme.chatWallpaperLight
import com.melbetor.angels.ui.theme.textPrimary
import com.melbetor.angels.ui.theme.textSecondary
import com.melbetor.angels.ui.theme.white
import com.melbetor.angels.viewmodel.AgentViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(agentName: String, viewModel: AgentViewModel, isDarkTheme: Boolean = false, onBack: () -> Unit) {
    // Both the State holder and a delegated value are kept: the holders are handed to ChatHeader
    // and ChatListContent, while the delegated values drive this function's own scroll effect and
    // the input bar.
    val messagesState = viewModel.chatMessages.collectAsState()
    val messages by messagesState
    val isLoadingState = viewModel.chatLoading.collectAsState()
    val isLoading by isLoadingState
    // Live steps and the receipt are not read in this function; they reach ChatListContent only as
    // State holders.
    val liveStepsState = viewModel.chatLiveSteps.collectAsState()
    val chatReceiptState = viewModel.chatReceipt.collectAsState()
    val listState = rememberLazyListState()
    // The draft uses plain remember, not rememberSaveable, so it is lost when the activity is
    // recreated.
    var inputText by remember { mutableStateOf("") }
    val context = LocalContext.current
    // The holder itself goes to ChatListContent, while the delegate below is read by the reply
    // strip and cleared by its close button or after a send.
    val replyToMessageState = remember { mutableStateOf<ChatMessage?>(null) }
    var replyToMessage by replyToMessageState
    // Settings is built once per composition of this screen, because remember has no keys here.
    val settings = remember { Settings(context) }
    val wallpaper by remember { derivedStateOf { settings.chatWallpaper } }
    val wallpaperAlpha by remember { derivedStateOf { settings.chatWallpaperAlpha } }
    val wallpaperFit by remember { derivedStateOf { settings.wallpaperFit } }
    val wallpaperBlur by remember { derivedStateOf { settings.chatWallpaperBlur } }
    // Files picked but not yet sent: the picker appends to this list, a chip's close icon removes
    // one entry, and a send empties it.
    var pendingFiles by remember { mutableStateOf<List<PendingFile>>(emptyList()) }
    // Owned here and flipped through InputBarContent's onIsUploading, which is passed on to the
    // view model's upload call.
    var uploadingFiles by remember { mutableStateOf(false) }
    // Keyed on the wallpaper string, so decoding runs again only when that string changes. A blank
    // value or one starting with "url:" yields null and no image is drawn, as does a path whose
    // file is missing, a null decode result or any exception.
    val wallpaperBitmap = remember(wallpaper) {
        if (wallpaper.isBlank() || wallpaper.startsWith("url:")) null
        else try {
            val f = File(wallpaper)
            if (f.exists()) BitmapFactory.decodeFile(wallpaper)?.asImageBitmap() else null
        } catch (e: Exception) { null }
    }

    // Dark theme takes these colours from the Material scheme; light theme uses the fixed
    // chatWallpaperLight and white.
    val chatBg = if (isDarkTheme) MaterialTheme.colorScheme.background else chatWallpaperLight
    val chatSurface = if (isDarkTheme) MaterialTheme.colorScheme.background else white
    val chatInput = if (isDarkTheme) MaterialTheme.colorScheme.surface else white
    val chatCard = if (isDarkTheme) MaterialTheme.colorScheme.surface else white
    val chatFg = textPrimary(isDarkTheme)
    val chatMuted = textSecondary(isDarkTheme)
    val accent = LocalAccent.current

    // OpenMultipleDocuments returns an empty list when the user cancels, so nothing is appended.
    // Each URI that throws during lookup maps to null and is dropped by mapNotNull, while the rest
    // are appended after the existing files.
    val filePickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { uris: List<Uri> ->
        pendingFiles = pendingFiles + uris.mapNotNull { uri ->
            try {
                // Stays null when query returns no cursor; the fallback chain further down then
                // supplies the name.
                var name: String? = null
                // Stays 0 when the provider has no SIZE column or no row.
                var size = 0L
                // Read name and size in one pass; the cursor is closed once use returns
                context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                    val nameIdx = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                    // With no DISPLAY_NAME column or an empty cursor, the last path segment after
                    // its final '/' is used; for example, "primary:Download/a.pdf" gives "a.pdf",
                    // and a null segment gives "file".
                    name = if (nameIdx >= 0 && cursor.moveToFirst()) cursor.getString(nameIdx)
                        else uri.lastPathSegment?.substringAfterLast('/') ?: "file"
                    val sizeIdx = cursor.getColumnIndex(android.provider.OpenableColumns.SIZE)
                    // moveToFirst is called again for the size; on a non-empty cursor it simply
                    // returns true a second time.
                    if (sizeIdx >= 0 && cursor.moveToFirst()) size = cursor.getLong(sizeIdx)
                }
                // Covers the no-cursor case with the same segment-or-"file" fallback used inside
                // the query block.
                val fileName = name ?: uri.lastPathSegment?.substringAfterLast('/') ?: "file"
                // An unknown type falls back to application/octet-stream, which makes the chip
                // below show the generic paperclip.
                val mime = context.contentResolver.getType(uri) ?: "application/octet-stream"
                // Constructed with arguments in the order URI, name, MIME type, size.
                PendingFile(uri, fileName, mime, size)
            } catch (e: Exception) { null }
        }
    }

    // Restarts whenever the message count or the loading flag changes, which cancels any scroll
    // still running. With 10 messages it scrolls to index 9; an empty list is skipped because
    // index -1 is not valid.
    LaunchedEffect(messages.size, isLoading) {
        if (messages.isNotEmpty()) listState.animateScrollToItem(messages.size - 1)
    }

    // The outer Box paints chatBg behind both the EdgeGlow layer and the Scaffold.
    Box(modifier = Modifier.fillMaxSize().background(chatBg)) {
    EdgeGlow(isDarkTheme, true, 140.dp)
    Scaffold(
        topBar = {
            Box(contentAlignment = Alignment.TopStart) {
                EdgeGlow(isDarkTheme)
                TopAppBar(
                    title = { ChatHeader(viewModel, agentName, chatFg, accent, isLoadingState) },
                    navigationIcon = {
                        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = chatMuted) }
                    },
                    actions = {
                        IconButton(onClick = FetchSessionsAction(viewModel, agentName)) { SessionsIcon(chatMuted) }
                        // A new chat starts straight from the view model with no confirmation step.
                        IconButton(onClick = NewChatAction(viewModel)) { NewChatIcon(chatMuted) }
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
                // With a blur of 24 the image scales by 1 + 24/240 = 1.1; with a blur of 0 neither
                // the scale nor the blur modifier is applied.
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
            // The list takes all leftover height through weight(1f), so the optional strips and
            // the input bar below stay pinned to the bottom.
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
            // The items come from a LazyListScope lambda that ChatListContent builds from the
            // State holders, not from snapshot values.
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                state = listState,
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 10.dp),
                content = ChatListContent(
                    messagesState, chatSurface, isDarkTheme, agentName, chatFg, chatMuted, viewModel,
                    isLoadingState, liveStepsState, chatReceiptState, replyToMessageState, context
                )
            )

            // ── Attachment previews ──
            if (pendingFiles.isNotEmpty()) {
                // Shown only while at least one file is waiting to be sent.
                Surface(modifier = Modifier.fillMaxWidth(), color = chatSurface, tonalElevation = 0.dp) {
                    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp))
                    {
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Items are addressed by index with no keys, so a removal shifts the
                            // chips that follow.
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
                                        // The chip's glyph is chosen by MIME prefix: "image/"
                                        // gives the picture, "text/" gives the page, and anything
                                        // else gives the paperclip.
                                        Text(
                                            text = if (file.mimeType.startsWith("image/")) "🖼 " else if (file.mimeType.startsWith("text/")) "📄 " else "📎 ",
                                            fontSize = 14.sp,
                                        )
                                        // take(16) cuts before the ellipsis applies; for example,
                                        // "quarterly-report-final.pdf" shows as
                                        // "quarterly-report".
                                        Text(
                                            text = file.name.take(16),
                                            style = MaterialTheme.typography.labelSmall,
                                            color = chatFg,
                                            fontSize = 9.sp,
                                            maxLines = 1,
                                            overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                                        )
                                        Spacer(Modifier.width(4.dp))
                                        // List minus removes only the first element equal to this
                                        // file and yields a new list, which reassigns the state
                                        // and recomposes the row.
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
                // A delegated property cannot be smart-cast, so the value is read once into a
                // local right after the null check.
                val reply = replyToMessage!!
                Surface(modifier = Modifier.fillMaxWidth(), color = chatSurface, tonalElevation = 0.dp) {
                    Row(modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)) {
                        // Accent bar on the left
                        Box(modifier = Modifier.width(3.dp).width(3.dp).fillMaxWidth(0.004f).background(accent))
                        Spacer(Modifier.width(4.dp))
                        // weight(1f) gives the quote box the width left between the accent bar and
                        // the close button.
                        Box(modifier = Modifier.weight(1f).clip(RoundedCornerShape(4.dp)).background(accent.copy(alpha = 0.06f))) {
                            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 4.dp).height(32.dp), verticalAlignment = Alignment.CenterVertically) {
                                Column {
                                    // A role of "user" reads as "you"; any other role shows the
                                    // agent's name.
                                    Text(
                                        "Replying to ${if (reply.role == "user") "you" else agentName}",
                                        style = MaterialTheme.typography.labelSmall,
                                        fontWeight = FontWeight.Bold,
                                        color = accent,
                                        fontSize = 10.sp,
                                    )
                                    // Only the first 80 characters are passed in, and the line is
                                    // clipped further to one line.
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
                        // Clearing the reply target removes this whole strip on the next
                        // recomposition.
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
            // The hint appears only for "/" or a slash plus one character; for example, "/p" shows
            // it and "/pl" hides it.
            if (inputText.startsWith("/") && inputText.length <= 2) {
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
                        // These lines are static text; whatever is typed still goes out through
                        // the normal send button.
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
            // Wraps the input bar as the last child of the column, below any previews.
            GlassBox(
                null,
                chatSurface,
                Modifier.fillMaxWidth()
            ) {
                // Loading comes from the view model, while the draft, the upload flag, the pending
                // files and the reply target are owned here and changed only through the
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
                    name = agentName,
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

/**
 * Input bar under the chat list: attach button, text field and send button. Sending quotes the
 * reply target, uploads the pending files first when there are any, and then clears the draft,
 * the files and the reply target.
 */
@Composable
internal fun InputBarContent(
    accent: Color,
    chatFg: Color,
    chatInput: Color,
    accentLight: Color,
    filePickerLauncher: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    context: Context,
    isLoading: Boolean,
    isUploading: Boolean,
    inputText: String,
    onInputChange: (String) -> Unit,
    viewModel: AgentViewModel,
    name: String,
    onIsLoading: (Boolean) -> Unit,
    onIsUploading: (Boolean) -> Unit,
    pendingFiles: List<PendingFile>,
    onPendingFilesChange: (List<PendingFile>) -> Unit,
    replyTo: ChatMessage?,
    onReplyToChange: (ChatMessage?) -> Unit,
) {
    // While either flag is set, the attach and send buttons are disabled and the send icon becomes
    // a spinner.
    val busy = isLoading || isUploading
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = { filePickerLauncher.launch(arrayOf("*/*")) }, enabled = !busy) {
            Icon(Icons.Default.AttachFile, "Attach", tint = chatFg)
        }
        // The field grows to five lines and then scrolls its text.
        TextField(
            value = inputText,
            onValueChange = onInputChange,
            modifier = Modifier.weight(1f),
            placeholder = { Text("Message", color = chatFg.copy(alpha = 0.5f)) },
            maxLines = 5,
            shape = RoundedCornerShape(20.dp),
            colors = TextFieldDefaults.colors(
                focusedContainerColor = chatInput, unfocusedContainerColor = chatInput,
                focusedTextColor = chatFg, unfocusedTextColor = chatFg, cursorColor = accent,
                focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent
            )
        )
        // Send is enabled only when not busy and the draft is non-blank or at least one file is
        // pending; a whitespace-only draft with one file still sends, with an empty trimmed text.
        // The draft, files and reply target are cleared right after dispatch, without waiting for
        // the call to finish.
        IconButton(
            onClick = {
                val message = buildReplyMessage(inputText.trim(), replyTo)
                if (pendingFiles.isNotEmpty()) {
                    // The files go with the message in one view model call; its error callback
                    // shows its argument as a short Toast.
                    viewModel.uploadAndSendChatMessage(name, message, pendingFiles, onUploading = onIsUploading,
                        onError = { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() })
                } else {
                    // The text-only path is taken when no files are pending.
                    viewModel.sendChatMessage(name, message)
                }
                onInputChange("")
                onPendingFilesChange(emptyList())
                onReplyToChange(null)
            },
            enabled = !busy && (inputText.isNotBlank() || pendingFiles.isNotEmpty())
        ) {
            // The spinner uses accentLight, which ChatScreen passes as the same accent colour.
            if (busy) CircularProgressIndicator(Modifier.size(20.dp), color = accentLight, strokeWidth = 2.dp)
            else Icon(Icons.AutoMirrored.Filled.Send, "Send", tint = accent)
        }
    }
}

// This section holds the chat screen's top-level state helpers. Each function
// reads or writes a single piece of screen state, such as messages, loading flags,
// the reply target, wallpaper settings or pending uploads, through the state holder
// that was passed in.

internal fun getMessages(messages: State<List<ChatMessage>>): List<ChatMessage> = messages.value

/**
 * Reading .value inside composition subscribes the caller to this State, just like a direct read.
 */
internal fun getIsLoading(isLoading: State<Boolean>): Boolean = isLoading.value

internal fun getLiveSteps(liveSteps: State<List<String>>): List<String> = liveSteps.value

internal fun getChatReceipt(chatReceipt: State<String>): String = chatReceipt.value

internal fun getInputText(inputText: MutableState<String>): String = inputText.value

/**
 * Writing .value recomposes every scope that read this holder.
 */
internal fun setInputText(inputText: MutableState<String>, value: String) {
    inputText.value = value
}

/**
 * Returns null when no message is being replied to.
 */
internal fun getReplyToMessage(replyToMessage: MutableState<ChatMessage?>): ChatMessage? = replyToMessage.value

internal fun setReplyToMessage(replyToMessage: MutableState<ChatMessage?>, value: ChatMessage?) {
    replyToMessage.value = value
}

/**
 * The wallpaper readers are private to this file, unlike the internal message and input accessors.
 */
private fun getWallpaper(wallpaper: State<String>): String = wallpaper.value

private fun getWallpaperAlpha(wallpaperAlpha: State<Float>): Float = wallpaperAlpha.value

private fun getWallpaperFit(wallpaperFit: State<String>): String = wallpaperFit.value

private fun getWallpaperBlur(wallpaperBlur: State<Float>): Float = wallpaperBlur.value

/**
 * Returns the list held now; writers replace the list rather than change it in place.
 */
internal fun getPendingFiles(pendingFiles: MutableState<List<PendingFile>>): List<PendingFile> = pendingFiles.value

internal fun setPendingFiles(pendingFiles: MutableState<List<PendingFile>>, value: List<PendingFile>) {
    pendingFiles.value = value
}

/**
 * Reads the same upload flag that disables the input bar's buttons.
 */
internal fun getUploadingFiles(uploadingFiles: MutableState<Boolean>): Boolean = uploadingFiles.value

internal fun setUploadingFiles(uploadingFiles: MutableState<Boolean>, value: Boolean) {
    uploadingFiles.value = value
}

// Stacks the attachments of a message vertically, 6dp apart.
@Composable
internal fun AttachmentGrid(
    attachments: List<ChatAttachment>,
    isDarkTheme: Boolean,
    imageTint: Color,
    mutedTint: Color
) {
    // Each attachment is drawn by AttachmentItem, which picks the image or file style by MIME
    // type; an empty list draws nothing.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        attachments.forEach { att ->
            AttachmentItem(att, isDarkTheme, imageTint, mutedTint)
        }
    }
}

// Draws one chat attachment as an image preview or as a file line with an icon, name and size.
@Composable
private fun AttachmentItem(
    att: ChatAttachment,
    isDarkTheme: Boolean,
    imageTint: Color,
    mutedTint: Color
) {
    // Image types get a lazily loaded preview; every other type falls through to the file row.
    if (att.mime.startsWith("image/")) {
        val context = androidx.compose.ui.platform.LocalContext.current
        // Keyed on the path, so a different attachment starts again from null and shows the
        // placeholder until its bytes arrive.
        var imageBitmap by androidx.compose.runtime.remember(att.path) { mutableStateOf<android.graphics.Bitmap?>(null) }

        // Lazy load image from backend
        androidx.compose.runtime.LaunchedEffect(att.path) {
            // Any failure, whether in connecting, a non-success response or reading, is swallowed
            // and leaves the placeholder icon in place.
            try {
                // Server settings are read fresh each time the effect starts for a new path.
                val settings = com.melbetor.angels.data.Settings(context)
                val servers = settings.servers
                if (servers.isEmpty()) return@LaunchedEffect
                // Only the first configured server is used to fetch attachment bytes.
                val server = servers.first()
                // trimEnd drops trailing slashes from the base, so a base "X/" and a path p give
                // "X/api/files/p" with a single slash.
                val url = java.net.URL("${server.url.trimEnd('/')}/api/files/${att.path}")
                val conn = url.openConnection() as java.net.HttpURLConnection
                // Each request carries the server's API key as a bearer token.
                conn.setRequestProperty("Authorization", "Bearer ${server.apiKey}")
                // Times are in milliseconds: 5 s to connect and 10 s to read.
                conn.connectTimeout = 5000
                conn.readTimeout = 10000
                // The download runs on the IO dispatcher; on the main thread it would throw.
                val bytes = withContext(Dispatchers.IO) { conn.inputStream.use { it.readBytes() } }
                // decodeByteArray returns null for bytes it cannot decode, which keeps the
                // placeholder; a successful decode updates the state and redraws the Surface.
                imageBitmap = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            } catch (e: Exception) {
                // ignore
            }
        }

        // The preview is clipped to rounded corners and capped at 180dp tall.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 180.dp)
                .clip(RoundedCornerShape(8.dp)),
            color = if (isDarkTheme) MaterialTheme.colorScheme.surface else Color(0xFFF5F5F5),
            shape = RoundedCornerShape(8.dp)
        ) {
            // Copied to a local so the null check can smart-cast the delegated value.
            val currentBitmap = imageBitmap
            if (currentBitmap != null) {
                Image(
                    bitmap = currentBitmap.asImageBitmap(),
                    contentDescription = att.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = androidx.compose.ui.layout.ContentScale.Fit
                )
            } else {
                // The 120dp placeholder also stands in for images whose download failed.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(120.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Filled.Image,
                        contentDescription = null,
                        modifier = Modifier.size(32.dp),
                        tint = mutedTint
                    )
                }
            }
        }
    } else {
        // File preview card
        val rowBgColor = if (isDarkTheme) MaterialTheme.colorScheme.surfaceVariant else Color(0xFFF0F0F0)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(rowBgColor)
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Images never reach this branch; audio, video and text prefixes get their own icons
            // and all other types the generic file icon.
            val fileIcon = when {
                att.mime.startsWith("audio/") -> Icons.Filled.AudioFile
                att.mime.startsWith("video/") -> Icons.Filled.Videocam
                att.mime.startsWith("text/") -> Icons.Filled.Description
                else -> Icons.Filled.InsertDriveFile
            }

            Icon(
                imageVector = fileIcon,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = imageTint
            )

            Spacer(modifier = Modifier.width(8.dp))

            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = att.name,
                    fontSize = 12.sp,
                    color = imageTint,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // A size of zero or less hides the size line.
                if (att.size > 0) {
                    Text(
                        text = formatBytes(att.size),
                        fontSize = 10.sp,
                        color = mutedTint
                    )
                }
            }
        }
    }
}

private fun attachmentImageBitmap(imageBitmap: MutableState<Bitmap?>): Bitmap? =
    imageBitmap.value

private fun setAttachmentImageBitmap(imageBitmap: MutableState<Bitmap?>, value: Bitmap?) {
    imageBitmap.value = value
}

/**
 * Shows one agent's chat sessions as cards; a null response or an empty session list shows a
 * centred "No chat sessions yet" instead, with a footer note under the content.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatSessionsView(
    name: String,
    data: ChatSessionsResponse?,
    viewModel: AgentViewModel,
    isDarkTheme: Boolean = false,
    onBack: () -> Unit
) {
    // A null response is treated the same as an empty session list.
    val sessions = data?.sessions ?: emptyList()
    val bg = bgPrimary(isDarkTheme)
    val surface = bgSurface(isDarkTheme)
    val card = bgCard(isDarkTheme)
    val fg = textPrimary(isDarkTheme)
    val muted = textSecondary(isDarkTheme)
    // The subtle tone, Gray700 in dark and Gray300 in light, is passed to each card's content.
    val subtle = if (isDarkTheme) Gray700 else Gray300

    Scaffold(
        topBar = {
            TopAppBar(
                title = { ChatSessionTitle(name, fg) },
                navigationIcon = { ChatSessionsBackButton(onBack, muted) },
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
            // The empty-state Box fills the column so that its text is centred.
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
                // Cards are spaced 6dp apart inside a 12dp padding.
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
                // The footer sits on the surface colour, separate from the list background.
                ChatSessionFooter(muted)
            }
        }
    }
}

@Composable
private fun ChatSessionTitle(name: String, fg: Color) {
    // The title shows as the agent name, an em dash, then "Chat Sessions".
    Text("$name — Chat Sessions", color = fg, fontSize = 15.sp, fontWeight = FontWeight.Bold)
}

@Composable
internal fun ChatSessionsBackIcon(muted: Color) {
    // Draws the back arrow in the muted tone used by both screens' navigation icons.
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = muted)
}

/**
 * Declared on LazyListScope so it can add items directly inside LazyColumn's content block; each
 * card's click handler comes from chatSessionClick with the view model, agent name and session.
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
    // session id keeps each row's state with its session when the list reorders or changes.
    items(sessions, key = chatSessionKey) { session ->
        Card(
            onClick = chatSessionClick(viewModel, name, session),
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
            colors = CardDefaults.cardColors(containerColor = card)
        ) {
            // The card body gets the subtle, foreground and muted colours for its own layout.
            ChatSessionContent(session, subtle, fg, muted)
        }
    }
}

@Composable
private fun ChatSessionFooter(muted: Color) {
    // The row spans the full width so the weighted spacer can push the note to its end.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The spacer takes all free width, so the note is aligned to the end of the row.
        Spacer(Modifier.weight(1f))
        Text("Full chat history — identical across channels", color = muted, fontSize = 11.sp)
    }
}
