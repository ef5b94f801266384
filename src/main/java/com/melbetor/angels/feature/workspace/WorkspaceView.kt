/*
 * Browses a remote workspace folder by folder and lets the user upload files, create folders and
 * delete items, all against the first server in Settings. WorkspaceView keeps the open folder as a
 * slash-joined path string, where an empty string means root. A LaunchedEffect keyed on that path
 * calls loadItems, which reports back through three callbacks that write the screen's items,
 * loading and error state. Upload, create and delete each build a fresh AgentRepository, send one
 * request and then call loadItems again, setting their own error message only after that reload
 * because loadItems clears the error first. WorkspaceItemRow draws each entry, and formatBytes,
 * formatDate and getFileName turn sizes, timestamps and picked URIs into display text.
 */
package com.melbetor.angels.feature.workspace

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbetor.angels.data.AgentRepository
import com.melbetor.angels.data.Settings
import com.melbetor.angels.data.WorkspaceItem
import com.melbetor.angels.ui.screen.ConfirmationDialog
import com.melbetor.angels.ui.screen.LoadingIndicator
import com.melbetor.angels.ui.screen.subColors
import com.melbetor.angels.ui.theme.Gray100
import com.melbetor.angels.ui.theme.Gray200
import com.melbetor.angels.ui.theme.Gray700
import com.melbetor.angels.ui.theme.Gray800
import com.melbetor.angels.ui.theme.LocalAccent
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ── WorkspaceView ──

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WorkspaceView(
    isDarkTheme: Boolean = false,
    onBack: () -> Unit,
) {
    val ctx = LocalContext.current
    // Remembered so one Settings instance survives recomposition. Every action reads
    // settings.servers when it runs, so a change to the server list applies from the next action
    // on.
    val settings = remember { Settings(ctx) }
    val scope = rememberCoroutineScope()

    val colors = subColors(isDarkTheme)
    val bg = colors.bg
    val surface = colors.surface
    val fg = colors.fg
    val muted = colors.muted
    val subtle = colors.subtle

    // Path relative to root: an empty string is root, and deeper folders are names joined by '/'
    // with no leading slash, e.g. "docs/img". Changing it drives the LaunchedEffect below.
    var currentPath by remember { mutableStateOf("") }
    var items by remember { mutableStateOf<List<WorkspaceItem>>(emptyList()) }
    // Starts true so the loading indicator, not the empty-folder message, shows before the first
    // listing arrives.
    var isLoading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var showCreateFolder by remember { mutableStateOf(false) }
    var folderName by remember { mutableStateOf("") }
    // Non-null while the delete confirmation is shown for that item. A row's delete button sets
    // it, and it is cleared on dismiss or after the delete request returns.
    var deleteConfirm by remember { mutableStateOf<WorkspaceItem?>(null) }
    // True only while an upload coroutine runs; it shows the progress bar under the breadcrumbs.
    var uploadProgress by remember { mutableStateOf(false) }

    // File picker for upload
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) {
            // GetContent delivers a null Uri when the picker is cancelled, and nothing happens
            // then.
            scope.launch {
                uploadProgress = true
                error = null
                try {
                    // A failure in the name lookup or in the read below lands in the catch and is
                    // shown as an upload error.
                    val fileName = getFileName(ctx, uri)
                    // The whole file is read into memory on the IO dispatcher; a stream that
                    // cannot be opened yields null.
                    val bytes = withContext(Dispatchers.IO) {
                        ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                    }
                    // A null or zero-byte read and an empty server list both end the upload
                    // without showing any error.
                    if (bytes != null && bytes.isNotEmpty()) {
                        val servers = settings.servers
                        if (servers.isNotEmpty()) {
                            val srv = servers.first()
                            val repo = AgentRepository(srv.url, srv.apiKey)
                            // currentPath is read here, after the read finishes, so the file goes
                            // into whatever folder is open at this moment.
                            val result = repo.uploadWorkspace(bytes, fileName, currentPath)
                            // On success the folder is reloaded; loadItems sets isLoading itself,
                            // so the list briefly gives way to the loading indicator.
                            result.onSuccess {
                                // Reload
                                loadItems(settings, currentPath, { items = it }, { isLoading = it }, { error = it })
                            }.onFailure { e ->
                                error = "Upload failed: ${e.message}"
                            }
                        }
                    }
                } catch (e: Exception) {
                    error = "Upload failed: ${e.message}"
                }
                // Reached after both success and a caught exception, so the progress bar clears in
                // either case.
                uploadProgress = false
            }
        }
    }

    // Load on path change
    LaunchedEffect(currentPath) {
        // Keyed on currentPath: each navigation cancels a load still running for the previous path
        // and starts one for the new path.
        loadItems(settings, currentPath, { items = it }, { isLoading = it }, { error = it })
    }

    // Breadcrumbs
    val parts = currentPath.split("/").filter { it.isNotEmpty() }

    // Create folder dialog
    if (showCreateFolder) {
        // Dismissing or cancelling also clears the typed name, so the next dialog opens empty.
        AlertDialog(
            onDismissRequest = {
                showCreateFolder = false
                folderName = ""
            },
            confirmButton = {
                TextButton(onClick = {
                    if (folderName.isNotBlank()) {
                        // Blank names never get here. The dialog stays open until createFolder
                        // returns, then closes and the folder reloads.
                        scope.launch {
                            val servers = settings.servers
                            if (servers.isNotEmpty()) {
                                val srv = servers.first()
                                val repo = AgentRepository(srv.url, srv.apiKey)
                                // The new folder goes inside the folder open now. Only a response
                                // whose success flag is true counts as created; a refusal or a
                                // thrown failure both count as not created.
                                val created = repo.createFolder(folderName, currentPath)
                                showCreateFolder = false
                                folderName = ""
                                // loadItems starts by clearing the error, which is why the failure
                                // message is set only after this call returns.
                                loadItems(settings, currentPath, { items = it }, { isLoading = it }, { error = it })
                                // A refused or failed request shows its reason once the reload is done.
                                if (created.getOrNull()?.success != true) error = "Could not create folder: ${created.getOrNull()?.error ?: created.exceptionOrNull()?.message}"
                            }
                        }
                    }
                }) { Text("Create") }
            },
            dismissButton = {
                TextButton(onClick = {
                    showCreateFolder = false
                    folderName = ""
                }) { Text("Cancel", color = muted) }
            },
            title = { Text("New Folder", color = fg, fontWeight = FontWeight.Bold) },
            text = {
                OutlinedTextField(
                    value = folderName,
                    onValueChange = { folderName = it },
                    label = { Text("Folder name") },
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = fg,
                        unfocusedTextColor = fg,
                        cursorColor = fg,
                        focusedBorderColor = LocalAccent.current,
                    ),
                )
            },
            containerColor = surface,
            titleContentColor = fg,
        )
    }

    // Delete confirmation
    deleteConfirm?.let { item ->
        ConfirmationDialog(
            title = "Delete ${item.name}",
            message = "Delete '${item.name}'? This cannot be undone.",
            onConfirm = {
                scope.launch {
                    // Deletion also targets the first configured server. With none configured, the
                    // dialog stays open and nothing is sent.
                    val servers = settings.servers
                    if (servers.isNotEmpty()) {
                        val srv = servers.first()
                        val repo = AgentRepository(srv.url, srv.apiKey)
                        // Builds the item's full path from the open folder. At root it is just the
                        // name; otherwise currentPath "docs" and item "a.txt" give "docs/a.txt".
                        val path = if (currentPath.isEmpty()) item.name else "$currentPath/${item.name}"
                        val deleted = repo.deleteWorkspaceItem(path)
                        // The confirmation stays on screen until the delete request returns, then
                        // the folder is reloaded; a refused or failed delete shows its reason after.
                        deleteConfirm = null
                        loadItems(settings, currentPath, { items = it }, { isLoading = it }, { error = it })
                        // Set after the reload, since loadItems clears the error when it starts.
                        if (deleted.getOrNull()?.success != true) error = "Could not delete: ${deleted.getOrNull()?.error ?: deleted.exceptionOrNull()?.message}"
                    }
                }
            },
            onDismiss = { deleteConfirm = null },
            isDarkTheme = isDarkTheme,
        )
    }

    // Layout: a top bar with back, upload, new-folder and refresh actions, then breadcrumbs, an
    // optional progress bar, the content area and a footer.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        "Workspace",
                        fontWeight = FontWeight.Bold,
                        fontSize = 18.sp,
                        color = fg,
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = "Back", tint = muted)
                    }
                },
                actions = {
                    // Upload
                    IconButton(onClick = { filePicker.launch("*/*") }) {
                        Icon(Icons.Filled.UploadFile, contentDescription = "Upload", tint = muted)
                    }
                    // Create folder
                    IconButton(onClick = { showCreateFolder = true }) {
                        Icon(Icons.Filled.CreateNewFolder, contentDescription = "New Folder", tint = muted)
                    }
                    IconButton(onClick = {
                        scope.launch {
                            // Refresh keeps currentPath unchanged, so the LaunchedEffect would not
                            // rerun; the load is started by hand instead.
                            isLoading = true
                            error = null
                            // An answer for a folder left in the meantime is dropped.
                            val path = currentPath
                            // path is captured before the call, and each callback compares it with
                            // currentPath when the result arrives. For example, refreshing "docs"
                            // and then opening "docs/img" discards the "docs" listing along with
                            // its loading and error updates.
                            loadItems(settings, path, { if (path == currentPath) items = it }, { if (path == currentPath) isLoading = it }, { if (path == currentPath) error = it })
                        }
                    }) {
                        Icon(Icons.Filled.Refresh, contentDescription = "Refresh", tint = muted)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = bg,
                    titleContentColor = fg,
                ),
            )
        },
        containerColor = bg,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(bg),
        ) {
            // Breadcrumbs
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(surface)
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Root crumb: it resets currentPath to empty, which reruns the LaunchedEffect. At
                // root the tap changes nothing.
                TextButton(
                    onClick = { if (currentPath.isNotEmpty()) currentPath = "" },
                    contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp),
                ) {
                    Icon(Icons.Filled.Home, contentDescription = null, modifier = Modifier.size(16.dp), tint = muted)
                    Spacer(Modifier.width(4.dp))
                    // Drawn in the foreground colour only while root is the open folder.
                    Text("root", color = if (currentPath.isEmpty()) fg else muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                }
                // One chevron and one crumb per path segment. Empty segments were dropped by the
                // split, so "docs//img" gives two crumbs. Each crumb's path is the prefix up to
                // and including its segment, so "docs/img/raw" gives crumbs leading to "docs",
                // "docs/img" and "docs/img/raw".
                parts.forEachIndexed { index, part ->
                    val partPath = parts.take(index + 1).joinToString("/")
                    Icon(Icons.Filled.ChevronRight, contentDescription = null, modifier = Modifier.size(16.dp), tint = muted)
                    TextButton(
                        onClick = { currentPath = partPath },
                        contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp),
                    ) {
                        // The crumb whose path equals the open path is drawn in the foreground
                        // colour; the rest are muted.
                        Text(
                            part,
                            color = if (partPath == currentPath) fg else muted,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }

            Divider(thickness = 0.5.dp, color = if (isDarkTheme) Gray800 else Gray200)

            // Upload progress
            if (uploadProgress) {
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth(),
                    color = LocalAccent.current,
                )
            }

            // Content
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                // Branch order decides the view. Loading hides any error, an error hides any items
                // left from before, and the empty message shows only when neither applies.
                when {
                    isLoading -> {
                        LoadingIndicator(modifier = Modifier.fillMaxSize(), isDarkTheme = isDarkTheme)
                    }
                    error != null -> {
                        Column(
                            modifier = Modifier.fillMaxSize().padding(32.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Center,
                        ) {
                            Icon(Icons.Filled.ErrorOutline, contentDescription = null, modifier = Modifier.size(48.dp), tint = muted)
                            Spacer(Modifier.height(12.dp))
                            // Non-null here because this branch is entered only after the same
                            // composition checked error != null.
                            Text(
                                error!!,
                                color = muted,
                                fontSize = 14.sp,
                                textAlign = TextAlign.Center,
                            )
                            Spacer(Modifier.height(16.dp))
                            // Retry reloads the open path through loadItems, which sets isLoading
                            // and error again once it finishes.
                            OutlinedButton(onClick = {
                                scope.launch {
                                    isLoading = true
                                    error = null
                                    loadItems(settings, currentPath, { items = it }, { isLoading = it }, { error = it })
                                }
                            }) {
                                Text("Retry")
                            }
                        }
                    }
                    // Reached when the last load succeeded but returned no entries.
                    items.isEmpty() -> {
                        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Icon(Icons.Filled.FolderOpen, contentDescription = null, modifier = Modifier.size(48.dp), tint = muted)
                                Spacer(Modifier.height(12.dp))
                                Text("Empty folder", color = muted, fontSize = 14.sp)
                                Spacer(Modifier.height(8.dp))
                                Text("Upload files or create a folder", color = subtle, fontSize = 12.sp)
                            }
                        }
                    }
                    else -> {
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(12.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            // Entries are keyed by name, so names must be unique within one
                            // listing, because LazyColumn rejects duplicate keys. Tapping a file
                            // does nothing; only entries whose kind is "folder" are opened.
                            items(items, key = { it.name }) { item ->
                                WorkspaceItemRow(
                                    item = item,
                                    isDarkTheme = isDarkTheme,
                                    onTap = {
                                        if (item.kind == "folder") {
                                            // Appends the folder name to the open path; the new
                                            // currentPath triggers the LaunchedEffect load.
                                            val newPath = if (currentPath.isEmpty()) item.name else "$currentPath/${item.name}"
                                            currentPath = newPath
                                        }
                                    },
                                    onDelete = { deleteConfirm = item },
                                )
                            }
                        }
                    }
                }
            }

            // Footer
            if (!isLoading && items.isNotEmpty()) {
                // Shown only when no load is running and the list has entries. The total adds the
                // size field of every entry, folders included, and formats it with formatBytes.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = surface,
                ) {
                    Text(
                        text = "${items.size} items · ${formatBytes(items.sumOf { it.size })}",
                        modifier = Modifier.padding(8.dp),
                        color = muted,
                        fontSize = 10.sp,
                        fontFamily = FontFamily.Monospace,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}

// ── Workspace Item Row ──

@Composable
internal fun WorkspaceItemRow(
    item: WorkspaceItem,
    isDarkTheme: Boolean,
    onTap: () -> Unit,
    onDelete: () -> Unit,
) {
    val colors = subColors(isDarkTheme)
    // Only the kind string "folder" counts as a folder; every other kind is shown as a file.
    val isFolder = item.kind == "folder"
    val iconColor = when {
        // Folders use a fixed icon colour for each theme, while files use the current accent
        // colour.
        isFolder -> if (isDarkTheme) Color(0xFFE6A817) else Color(0xFFC49000)
        else -> LocalAccent.current
    }
    val bgColor = when {
        isFolder -> if (isDarkTheme) Gray700.copy(alpha = 0.3f) else Gray100.copy(alpha = 0.5f)
        else -> if (isDarkTheme) Gray700.copy(alpha = 0.3f) else Gray100.copy(alpha = 0.5f)
    }

    // The whole card calls onTap, and the delete icon inside handles its own click.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onTap),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = colors.card),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Icon box
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(bgColor),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    if (isFolder) Icons.Filled.Folder else Icons.Filled.InsertDriveFile,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = iconColor,
                )
            }
            Spacer(Modifier.width(12.dp))

            // Info
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    item.name,
                    color = colors.fg,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // For folders this line reads "Folder". For files it shows the size and MIME type,
                // with "unknown" for a blank type, so 2048 bytes of text/plain reads "2 KB ·
                // text/plain".
                Text(
                    if (isFolder) "Folder" else "${formatBytes(item.size)} · ${item.mimeType.ifBlank { "unknown" }}",
                    color = colors.muted,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }

            // Modified date
            Text(
                text = formatDate(item.modifiedAt),
                color = colors.subtle,
                fontSize = 10.sp,
                maxLines = 1,
            )

            // Delete button
            Spacer(Modifier.width(8.dp))
            // Delete only asks for confirmation: onDelete sets deleteConfirm in WorkspaceView
            // rather than deleting anything.
            IconButton(onClick = onDelete, modifier = Modifier.size(32.dp)) {
                Icon(
                    Icons.Filled.Delete,
                    contentDescription = "Delete",
                    modifier = Modifier.size(16.dp),
                    tint = colors.muted.copy(alpha = 0.7f),
                )
            }
        }
    }
}

// ── Helpers ──

internal suspend fun loadItems(
    settings: Settings,
    path: String,
    onSuccess: (List<WorkspaceItem>) -> Unit,
    onLoading: (Boolean) -> Unit,
    onError: (String?) -> Unit,
) {
    // Loading is reported and the error cleared before anything else, so a caller that wants to
    // show its own error must set it after this function returns.
    onLoading(true)
    onError(null)
    val servers = settings.servers
    // With no configured server, the screen shows an error instead of an empty list.
    if (servers.isEmpty()) {
        onError("No servers configured")
        onLoading(false)
        return
    }
    // Always the first configured server, as for upload, create and delete.
    val srv = servers.first()
    val repo = AgentRepository(srv.url, srv.apiKey)
    val result = repo.listWorkspace(path)
    // Folders come first because false sorts before true, then names in lowercase order. The
    // folders "Zeta" and "alpha" and the file "b.txt" come out as alpha, Zeta, b.txt.
    result
        .onSuccess { response ->
            val sorted = response.items.sortedWith(
                compareBy<WorkspaceItem> { it.kind != "folder" }
                    .thenBy { it.name.lowercase() }
            )
            // Items are delivered before loading is cleared, so the new list is already in place
            // when the indicator goes away.
            onSuccess(sorted)
            onLoading(false)
        }
        .onFailure { e ->
            onError("Failed to load workspace: ${e.message}")
            onLoading(false)
        }
}

/**
 * Uses 1024 steps. KB uses whole-number division, so 1536 gives "1 KB". MB keeps one decimal, so
 * 1572864 gives "1.5 MB", and GB keeps two. format uses the default locale, so the decimal mark
 * may be a comma. Negative values fall into the bytes branch.
 */
internal fun formatBytes(bytes: Long): String {
    return when {
        bytes < 1024 -> "$bytes B"
        bytes < 1024 * 1024 -> "${bytes / 1024} KB"
        bytes < 1024 * 1024 * 1024 -> "%.1f MB".format(bytes.toDouble() / (1024 * 1024))
        else -> "%.2f GB".format(bytes.toDouble() / (1024 * 1024 * 1024))
    }
}

/** The picked file's display name, else the last part of its path. */
internal fun getFileName(ctx: Context, uri: Uri): String =
    ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) cursor.getString(0) else null
    } ?: uri.lastPathSegment?.substringAfterLast('/') ?: "file"

/**
 * Turns a timestamp string into a short age label; blank input gives an empty string.
 */
private fun formatDate(iso: String): String {
    if (iso.isBlank()) return ""
    return try {
        // Only the first 19 characters are parsed, so fractional seconds and any zone suffix are
        // ignored. The time is read in the formatter's default time zone.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        // parse throws on text it cannot read, and the catch below turns that into the first 10
        // characters.
        val date = sdf.parse(iso.take(19)) ?: return iso.take(10)
        val now = Date()
        // Age in milliseconds. A time later than now gives a negative value and so "now".
        val diffMs = now.time - date.time
        // Under a minute gives "now", under an hour minutes, under a day hours and under a week
        // days; anything older shows day/month. For example, 150000 ms gives "2m" and 90000000 ms
        // gives "1d".
        when {
            diffMs < 60_000 -> "now"
            diffMs < 3_600_000 -> "${diffMs / 60_000}m"
            diffMs < 86_400_000 -> "${diffMs / 3_600_000}h"
            diffMs < 604_800_000 -> "${diffMs / 86_400_000}d"
            else -> SimpleDateFormat("dd/MM", Locale.US).format(date)
        }
    } catch (e: Exception) { iso.take(10) }
}
