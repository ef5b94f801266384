/*
 * Lets the user choose, preview and remove the chat wallpaper. A picked image is copied to one
 * fixed file in the app's storage, its path is stored in Settings.chatWallpaper, and the preview
 * bitmap is decoded from that file. The screen keeps its own holders for path, fit, blur and
 * bitmap, seeded once from Settings. It passes them with Settings to the list content and to
 * removeWallpaper, so the preview and the stored values change together.
 */
package com.melbetor.angels.feature.wallpaper

import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbetor.angels.data.Settings
import com.melbetor.angels.ui.screen.SubColors
import com.melbetor.angels.ui.screen.SubScreen
import com.melbetor.angels.ui.screen.TopBar
import com.melbetor.angels.ui.screen.subColors
import com.melbetor.angels.viewmodel.AgentViewModel
import java.io.File

/** The fits offered by the wallpaper screen, in chip order; ChatScreen draws each through [wallpaperFitToContentScale]. */
val WALLPAPER_FITS: List<String> = listOf("crop", "fit", "fill", "center")

/**
 * One hint per entry of WALLPAPER_FITS, under the same key; a fit missing here looks up null.
 */
val WALLPAPER_FIT_HINTS: Map<String, String> = mapOf(
    "crop" to "Fills the chat, cutting off what does not fit.",
    "fit" to "Shows the whole image, leaving bands at the sides.",
    "fill" to "Stretches the image to the chat's size.",
    "center" to "Keeps the image's own size, centred.",
)

/** An unknown or blank fit crops. */
fun wallpaperFitToContentScale(fit: String): ContentScale = when (fit) {
    "fit" -> ContentScale.Fit
    "fill" -> ContentScale.FillBounds
    "center" -> ContentScale.None
    else -> ContentScale.Crop
}

/**
 * The chat wallpaper, stored in the Settings the chat reads. Mode "global" comes from the agent
 * list and "agent" from an agent's actions; both edit the one wallpaper every chat shows.
 */
@Composable
fun WallpaperView(mode: String, viewModel: AgentViewModel, isDarkTheme: Boolean = false, onBack: () -> Unit) {
    val context = LocalContext.current
    val colors = subColors(isDarkTheme)
    val settings = remember { Settings(context) }
    // These holders are read from Settings only on the first composition; afterwards only this
    // screen's own writes change them.
    val currentWallpaper = remember { mutableStateOf(settings.chatWallpaper) }
    val currentFit = remember { mutableStateOf(settings.wallpaperFit) }
    val currentBlur = remember { mutableStateOf(settings.chatWallpaperBlur) }
    // Decoded once here; later changes come from the picker callback or removeWallpaper, which set
    // the bitmap directly.
    val previewBitmap = remember { mutableStateOf(decodeWallpaper(settings.chatWallpaper)) }

    // The picked image is copied into the app's files, so it stays readable after the picker's grant ends.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) {
            // Every pick overwrites the same file, so at most one wallpaper image is kept; the
            // folder is created on first use.
            val dest = File(context.filesDir, "wallpaper/chat_wallpaper.jpg").also { it.parentFile?.mkdirs() }
            // use closes both streams, also when the copy throws.
            context.contentResolver.openInputStream(uri)?.use { input ->
                dest.outputStream().use { output -> input.copyTo(output) }
            }
            // The absolute path is stored, so readers need no base folder.
            settings.chatWallpaper = dest.absolutePath
            currentWallpaper.value = dest.absolutePath
            // The path is the same on every pick, so the bitmap is decoded again rather than
            // relying on a change of path.
            previewBitmap.value = decodeWallpaper(dest.absolutePath)
        }
    }

    // Any mode other than "global" gets the shorter title.
    Scaffold(topBar = { TopBar(if (mode == "global") "Chat Wallpaper" else "Wallpaper", isDarkTheme, onBack) }) { padding ->
        SubScreen(isDarkTheme) {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                WallpaperListContent(colors, previewBitmap, currentWallpaper, currentFit, launcher, settings, currentBlur, viewModel)
            }
        }
    }
}

/** A blank or missing path, or an undecodable file, gives null. */
private fun decodeWallpaper(path: String): ImageBitmap? =
    if (path.isBlank() || !File(path).exists()) null else BitmapFactory.decodeFile(path)?.asImageBitmap()

/**
 * Draws the chosen wallpaper at a fixed height of 220 dp, clipped to rounded corners so that a
 * cropped or stretched image stays inside them.
 */
@Composable
internal fun LazyItemScope.PreviewArea(
    colors: SubColors,
    previewBitmap: MutableState<ImageBitmap?>,
    currentWallpaper: MutableState<String>,
    currentFit: MutableState<String>,
) {
    Box(
        modifier = Modifier.fillMaxWidth().height(220.dp).clip(RoundedCornerShape(12.dp)).background(colors.card),
        contentAlignment = Alignment.Center,
    ) {
        val bitmap = previewBitmap.value
        // Both a bitmap and a non-blank path are needed; removeWallpaper blanks the path and nulls
        // the bitmap together.
        if (bitmap != null && currentWallpaper.value.isNotBlank()) {
            // The fit goes through wallpaperFitToContentScale, so picking another fit redraws the
            // preview at once; for example "fill" stretches the image to the box.
            Image(bitmap, "Wallpaper preview", Modifier.fillMaxSize(), contentScale = wallpaperFitToContentScale(currentFit.value))
        } else {
            Text("No wallpaper", color = colors.muted, fontSize = 13.sp)
        }
    }
}

@Composable
internal fun LazyItemScope.PickerButton(colors: SubColors, launcher: ManagedActivityResultLauncher<String, Uri?>) {
    Button(
        onClick = { launcher.launch("image/*") },
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(containerColor = colors.fg, contentColor = colors.bg),
    ) {
        Text("Choose Image", fontSize = 13.sp)
    }
}

/**
 * Removes the stored wallpaper, resets the screen's holders to the no-wallpaper state, then
 * reports the removal through the view model's feedback.
 */
internal fun removeWallpaper(
    settings: Settings,
    viewModel: AgentViewModel,
    currentWallpaper: MutableState<String>,
    previewBitmap: MutableState<ImageBitmap?>,
) {
    // Deleted first, because its path is read from the setting that the next line clears.
    File(settings.chatWallpaper).delete()
    // A blank path is what decodeWallpaper and PreviewArea treat as no wallpaper.
    settings.chatWallpaper = ""
    currentWallpaper.value = ""
    previewBitmap.value = null
    viewModel.setFeedback("✅ Wallpaper removed")
}
