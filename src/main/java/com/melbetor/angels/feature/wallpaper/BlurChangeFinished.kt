package com.melbetor.angels.feature.wallpaper

import androidx.compose.runtime.MutableState

import com.melbetor.angels.data.Settings

/** Slider finalizer that persists the blur value. */
internal fun BlurChangeFinished(
    settings: Settings,
    blurValue: MutableState<Float>,
    currentBlur: MutableState<Float>,
): () -> Unit =
    {
        settings.chatWallpaperBlur = blurValue.value
        currentBlur.value = blurValue.value
    }
