package com.melbetor.angels.feature.wallpaper

import androidx.compose.runtime.MutableState

/** Slider value updater. */
internal fun BlurValueChange(blurValue: MutableState<Float>): (Float) -> Unit =
    { blurValue.value = it }
