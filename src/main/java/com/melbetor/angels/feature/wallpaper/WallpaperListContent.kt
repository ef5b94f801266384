/*
 * Builds the wallpaper settings list as a sequence of lazy-list items. The preview and picker come
 * first, then the sections that depend on a wallpaper being set. The caller's MutableState holders
 * (preview bitmap, wallpaper, fit and blur) are shared with the child composables and click
 * handlers, so changes they make show up here on the next pass. Blur is the only section built
 * inline: a slider keeps a local value and hands it, with settings and currentBlur, to
 * BlurChangeFinished when the drag ends.
 */
package com.melbetor.angels.feature.wallpaper

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbetor.angels.data.Settings
import com.melbetor.angels.ui.screen.SubColors
import com.melbetor.angels.ui.theme.red
import com.melbetor.angels.viewmodel.AgentViewModel

// Content of the wallpaper settings list; the fit, info, blur and remove sections only appear once a wallpaper is set.
internal fun LazyListScope.WallpaperListContent(colors: SubColors, previewBitmap: MutableState<ImageBitmap?>, currentWallpaper: MutableState<String>, currentFit: MutableState<String>, launcher: ManagedActivityResultLauncher<String, Uri?>, settings: Settings, currentBlur: MutableState<Float>, viewModel: AgentViewModel): Unit {
        // Items are emitted in declaration order, so the preview always sits above the picker
        // button and the optional sections.
        item {
            PreviewArea(colors, previewBitmap, currentWallpaper, currentFit)
        }
        item {
            PickerButton(colors, launcher)
        }
        // isNotBlank treats an empty or whitespace-only path as no wallpaper, and the same test
        // guards each of the four optional items.
        if (currentWallpaper.value.isNotBlank()) {
            item {
                FitSettingsItem(colors, currentFit, settings)
            }
        }
        if (currentWallpaper.value.isNotBlank()) {
            item {
                OpacityItem(colors, settings)
            }
        }
        if (currentWallpaper.value.isNotBlank()) {
            item {
                // remember has no keys, so the slider starts from settings.chatWallpaperBlur when
                // the item enters composition. Later changes to that setting from elsewhere are
                // not picked up while the item stays composed.
                val blurValue = remember {
                    mutableStateOf(settings.chatWallpaperBlur)
                }
                Spacer(Modifier.height(4.dp))
                Text(text = "Blur", color = colors.fg, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically) {
                    Text(text = "0px", color = colors.muted, fontSize = 12.sp)
                    // Each drag update goes through BlurValueChange on the local state. The
                    // settings and currentBlur are only handed over in BlurChangeFinished, once
                    // the gesture ends.
                    Slider(
                        value = blurValue.value,
                        onValueChange = BlurValueChange(blurValue),
                        modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                        valueRange = 0f .. 24f,
                        steps = 0,
                        onValueChangeFinished = BlurChangeFinished(settings, blurValue, currentBlur),
                        colors = SliderDefaults.colors(
                            thumbColor = colors.fg,
                            activeTrackColor = colors.fg,
                            inactiveTrackColor = colors.muted.copy(
                                alpha = 0.3f))
                    )
                    Text(text = "24px", color = colors.muted, fontSize = 12.sp)
                }
                // toInt truncates toward zero, so a slider value of 12.7 is shown as "12px".
                Text(
                    text = "${blurValue.value.toInt()}px",
                    modifier = Modifier.fillMaxWidth(),
                    color = colors.muted,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center)
            }
        }
        // If removeWallpaper leaves currentWallpaper blank, these guarded items drop out of the
        // list on the next pass.
        if (currentWallpaper.value.isNotBlank()) {
            item {
                OutlinedButton(
                    onClick = {
                        removeWallpaper(
                            settings,
                            viewModel,
                            currentWallpaper,
                            previewBitmap)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = red)
                ) {
                    // The icon is decorative; the "Remove Wallpaper" text next to it labels the
                    // button, hence the null description.
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(6.dp))
                    Text("Remove Wallpaper", fontSize = 13.sp)
                }
            }
        }
}
