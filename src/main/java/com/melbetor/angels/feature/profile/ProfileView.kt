/*
 * Composables that show and edit an agent's profile, with a helper that turns a stored photo
 * reference into a picture. ProfileDialog copies a gallery pick into app storage at
 * profile/<agentName>/avatar.jpg and records that path through the view model. EditProfileView
 * loads the name, description and photo from viewModel.publicRepo, then uploads changes and keeps
 * a local copy of the photo at the same path. Each screen keeps its values in remembered state
 * holders and passes the holders themselves to its content composable, so reads and writes on both
 * sides share one value. profilePainter accepts either a "b64:" string or a file path and uses the
 * launcher icon for anything it cannot decode.
 */
package com.melbetor.angels.feature.profile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.melbetor.angels.R
import com.melbetor.angels.data.AgentProfileUpdatePayload
import com.melbetor.angels.ui.screen.SubScreen
import com.melbetor.angels.ui.screen.TopBar
import com.melbetor.angels.ui.screen.subColors
import com.melbetor.angels.viewmodel.AgentViewModel
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ─── Mini profile dialog ───────────────────────────────────────────────────────

@Composable
fun ProfileDialog(
    agentName: String,
    viewModel: AgentViewModel,
    isDarkTheme: Boolean,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val c = subColors(isDarkTheme)
    // Never equal, so storing a new photo under the same path still redraws the dialog.
    val photoPathState = remember { mutableStateOf(viewModel.getProfilePhotoPath(agentName).orEmpty(), neverEqualPolicy()) }
    var photoPath by photoPathState

    // GetContent opens the system picker for content; the callback gets a null uri when the user
    // cancels, and then nothing changes.
    val galleryLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            // Every pick overwrites the same file for this agent; mkdirs creates the
            // profile/<agentName> folder on the first pick and does nothing later.
            val dir = File(context.filesDir, "profile/$agentName").also { it.mkdirs() }
            val dest = File(dir, "avatar.jpg")
            // use closes the input stream and the file stream once the copy ends.
            context.contentResolver.openInputStream(uri)?.use { input ->
                dest.outputStream().use { output -> input.copyTo(output) }
            }
            val newPath = dest.absolutePath
            viewModel.setProfilePhotoPath(agentName, newPath)
            // After the first pick the path string never changes, so the neverEqualPolicy holder
            // is what makes this assignment redraw the dialog with the new image.
            photoPath = newPath
        }
    }

    Dialog(onDismissRequest = onDismiss) {
        Surface(
            shape     = RoundedCornerShape(16.dp),
            color     = c.surface
        ) {
            // The holder is passed rather than its value, so the content reads the current path
            // and sees later writes.
            ProfileDialogContent(c, onDismiss, photoPathState, galleryLauncher, viewModel, agentName)
        }
    }
}

// ─── Edit profile sub-screen ───────────────────────────────────────────────────

@Composable
fun EditProfileView(
    agentName: String,
    viewModel: AgentViewModel,
    isDarkTheme: Boolean = false,
    onBack: () -> Unit
) {
    val c     = subColors(isDarkTheme)
    val scope = rememberCoroutineScope()

    // The holders are handed to EditProfileViewContent, which draws the form from them.
    val loadingState     = remember { mutableStateOf(true) }
    val savingState      = remember { mutableStateOf(false) }
    val displayNameState = remember { mutableStateOf("") }
    val descriptionState = remember { mutableStateOf("") }
    val photoBase64State = remember { mutableStateOf<String?>(null) }
    // Starts from the path the view model has stored for this agent, or an empty string when there
    // is none.
    val localPhotoPathState = remember { mutableStateOf(viewModel.getProfilePhotoPath(agentName).orEmpty()) }
    val feedbackState    = remember { mutableStateOf<String?>(null) }
    var loading      by loadingState
    var saving       by savingState
    var displayName  by displayNameState
    var description  by descriptionState
    var photoBase64  by photoBase64State
    var localPhotoPath by localPhotoPathState
    var feedback     by feedbackState
    val context      = LocalContext.current

    // Keyed on agentName, so the profile is fetched again if the same screen is shown for another
    // agent.
    LaunchedEffect(agentName) {
        // Without a repository the form stops loading and shows the settings hint, and nothing is
        // fetched.
        val pr = viewModel.publicRepo ?: run { feedback = "Configure server in Settings first"; loading = false; return@LaunchedEffect }
        pr.getAgentProfile(agentName)
            .onSuccess { p ->
                displayName = p.displayName
                description = p.description
                // A blank photo is ignored. Raw base64 gets a JPEG data-URL prefix, so "abc="
                // becomes "data:image/jpeg;base64,abc=". A value that already starts with "data:"
                // is kept as it is.
                p.photo?.takeIf { it.isNotBlank() }
                    ?.let { photoBase64 = if (it.startsWith("data:")) it else "data:image/jpeg;base64,$it" }
                loading = false
            }
            .onFailure { feedback = "Erro: ${it.message}"; loading = false }
    }

    val galleryLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            // saving is set before the coroutine starts, so the busy state shows while the image
            // is compressed and uploaded.
            saving = true
            scope.launch {
                // compressImage does its decoding and encoding on Dispatchers.IO. The JPEG bytes
                // go to the local file and the data URL goes to the server and the preview.
                val (compressed, b64) = compressImage(context, uri)
                photoBase64 = b64
                val pr = viewModel.publicRepo
                // runCatching turns any upload exception into false, as does an answer without
                // success; a missing repository also counts as not saved.
                val saved = pr != null && runCatching { pr.uploadAgentPhoto(agentName, b64) }.getOrNull()?.success == true
                // The local copy is written whatever the upload result is, so the new photo stays
                // on the device when the server cannot be reached.
                val dir  = File(context.filesDir, "profile/$agentName").also { it.mkdirs() }
                val dest = File(dir, "avatar.jpg")
                dest.writeBytes(compressed)
                val newPath = dest.absolutePath
                viewModel.setProfilePhotoPath(agentName, newPath)
                localPhotoPath = newPath
                // Only the message depends on the upload result. The local path and the preview
                // are updated in both cases.
                feedback  = if (saved) "✅ Photo saved to server" else "Server unreachable — photo kept locally"
                saving = false
            }
        }
    }

    val doDeletePhoto: () -> Unit = {
        scope.launch {
            val pr = viewModel.publicRepo
            // An empty string is sent as the photo value to remove it on the server. As with
            // uploads, any exception or an unsuccessful answer gives false.
            val ok = pr != null && runCatching { pr.uploadAgentPhoto(agentName, "") }.getOrNull()?.success == true
            // Local state and the local copy are cleared even when the server call fails, matching
            // the "cleared locally" message.
            File(context.filesDir, "profile/$agentName/avatar.jpg").delete()
            viewModel.deleteProfilePhoto(agentName)
            photoBase64    = null
            localPhotoPath = ""
            feedback  = if (ok) "✅ Photo removed from server" else "Server unreachable — photo cleared locally"
        }
    }

    val doSave: () -> Unit = {
        scope.launch {
            // Earlier feedback is cleared so a stale message is not shown during the new save.
            saving = true; feedback = null
            val pr = viewModel.publicRepo
            if (pr != null) {
                runCatching {
                    // Blank fields are sent as null, for example a description of "   " becomes
                    // null.
                    pr.updateAgentProfile(agentName,
                        AgentProfileUpdatePayload(
                            displayName = displayName.takeIf  { it.isNotBlank() },
                            description=  description.takeIf  { it.isNotBlank() }
                        ))
                }.onSuccess {
                    // Any response counts as reached. Its success flag decides between the saved
                    // message and the server's error text.
                    feedback = if (it.success) "✅ Profile saved" else "Not saved: ${it.error}"
                }.onFailure {
                    feedback = "Server unreachable"
                }
            } else {
                feedback = "Configure server in Settings first"
            }
            saving = false
        }
    }

    Scaffold(
        topBar = { TopBar("Angel Profile — $agentName", isDarkTheme, onBack) }
    ) { padding ->
        SubScreen(isDarkTheme) {
            // The call returns a function, which is then invoked with this, the receiver scope
            // that SubScreen provides to its content.
            EditProfileViewContent(
                padding, isDarkTheme, loadingState, c, doSave, feedbackState, doDeletePhoto, localPhotoPathState,
                photoBase64State, galleryLauncher, savingState, displayNameState, agentName, descriptionState,
            )(this)
        }
    }
}

/**
 * The picked image scaled so its longest side is at most 512 px, as JPEG bytes for the local copy
 * and as a data URL for the server and the preview.
 */
private suspend fun compressImage(context: Context, uri: Uri): Pair<ByteArray, String> = withContext(Dispatchers.IO) {
    val source = context.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
    // The longest side is scaled down to 512 px and never up. For example, 2048×1024 gives
    // 512/2048 = 0.25, so the result is 512×256. A 300×200 image gives min(1, 1.71) = 1 and keeps
    // its size.
    val scale = minOf(1f, 512f / maxOf(source.width, source.height))
    // coerceAtLeast(1) keeps both sides positive for very thin images: 4000×3 scales to 512×0.38,
    // which truncates to 0 and is raised to 1.
    val bitmap = Bitmap.createScaledBitmap(source, (source.width * scale).toInt().coerceAtLeast(1), (source.height * scale).toInt().coerceAtLeast(1), true)
    // JPEG at quality 85. These same bytes are written to avatar.jpg and encoded for the data URL.
    val bytes = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray()
    // NO_WRAP keeps the base64 on one line with no line breaks, which the data URL needs.
    bytes to "data:image/jpeg;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
}

// ─── Profile photo painter ─────────────────────────────────────────────────────
/**
 * Painter for both `b64:` inline base64 data and plain file paths,
 * falling back to the launcher icon.
 */
@Composable
fun profilePainter(photoPath: String?): Painter {
    // The launcher icon is used for a missing, blank or undecodable photo.
    val fallback = painterResource(R.mipmap.ic_launcher)
    // Keyed on photoPath, so decoding runs only when the reference changes and not on every
    // recomposition.
    return remember(photoPath, fallback) {
        when {
            photoPath.isNullOrBlank() -> fallback
            photoPath.startsWith("b64:") -> {
                // b64:data:image/...;base64,<data>  or  b64:<raw_base64>
                try {
                    val payload = photoPath.removePrefix("b64:")
                    // Everything after the first comma is the data.
                    // "b64:data:image/png;base64,AAAA" yields "AAAA", and "b64:AAAA" has no comma,
                    // so the whole payload is used.
                    val commaIdx = payload.indexOf(',')
                    val rawB64  = if (commaIdx >= 0)
                        payload.substring(commaIdx + 1)
                    else
                        payload
                    val bytes = Base64.decode(rawB64, Base64.DEFAULT)
                    // decodeByteArray returns null for bytes that are not an image, which also
                    // falls back to the icon.
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                        ?.asImageBitmap()
                        ?.let { BitmapPainter(it) }
                        ?: fallback
                } catch (e: Exception) {
                    // Base64.decode throws IllegalArgumentException on malformed input, and that
                    // lands here.
                    fallback
                }
            }
            else -> {
                // decodeFile returns null when the file is missing or cannot be decoded, and the
                // icon is used instead.
                BitmapFactory.decodeFile(photoPath)
                    ?.asImageBitmap()
                    ?.let { BitmapPainter(it) }
                    ?: fallback
            }
        }
    }
}
