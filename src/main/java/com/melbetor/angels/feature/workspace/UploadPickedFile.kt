package com.melbetor.angels.feature.workspace

import android.content.Context
import android.net.Uri
import android.util.Base64
import androidx.compose.runtime.MutableState
import com.melbetor.angels.data.AgentRepository
import com.melbetor.angels.data.Settings
import com.melbetor.angels.data.WorkspaceItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Uploads the picked [uri] as a base64 data URL into the current workspace folder,
 *  then reloads the listing. Failures surface on [error]. */
private suspend fun uploadPickedFile(
    settings: Settings,
    context: Context,
    uri: Uri,
    uploading: MutableState<Boolean>,
    currentPath: MutableState<String>,
    items: MutableState<List<WorkspaceItem>>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    uploading.value = true
    // Each early return clears uploading itself, because the reset at the end is skipped.
    val server = settings.servers.firstOrNull() ?: run { uploading.value = false; return }
    val repo = AgentRepository(server.url, server.apiKey)
    // A file that cannot be opened or read shows its error, like a failed upload.
    val bytes = try {
        val inputStream = context.contentResolver.openInputStream(uri) ?: run {
            uploading.value = false; return
        }
        // Reads the whole file into memory off the main thread; use closes the stream even if
        // reading fails.
        withContext(Dispatchers.IO) { inputStream.use { it.readBytes() } }
    } catch (e: Exception) {
        error.value = "Upload failed: ${e.message}"; uploading.value = false; return
    }
    // NO_WRAP omits the line breaks that would otherwise split the data URL.
    val b64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
    val mime = context.contentResolver.getType(uri) ?: "application/octet-stream"
    // The provider's display name, else the URI's last segment (its final part, as a segment may
    // still contain slashes).
    val filename = getFileName(context, uri)
    val dataUrl = "data:$mime;base64,$b64"
    repo.uploadWorkspaceFile(currentPath.value, filename, dataUrl, mime)
        .onSuccess {
            loadItems(
                settings,
                currentPath.value,
                { items.value = it },
                { loading.value = it },
                { error.value = it },
            )
        }
        .onFailure { error.value = "Upload failed: ${it.message}" }
    uploading.value = false
}
