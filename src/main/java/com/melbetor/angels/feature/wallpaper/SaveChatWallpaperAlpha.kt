/*
 * Builds a callback that copies the slider's current value into settings.chatWallpaperAlpha
 * whenever it is called.
 */
package com.melbetor.angels.feature.wallpaper

import androidx.compose.runtime.MutableState

import com.melbetor.angels.data.Settings

internal fun SaveChatWallpaperAlpha(
        settings: Settings,
        sliderValue: MutableState<Float>,
): () -> Unit = { settings.chatWallpaperAlpha = sliderValue.value }
