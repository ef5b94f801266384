/*
 * Returns a handler that writes each new slider value into sliderValue.
 */
package com.melbetor.angels.feature.wallpaper

import androidx.compose.runtime.MutableState

internal fun SliderValueChange(
    sliderValue: MutableState<Float>,
): (Float) -> Unit = { sliderValue.value = it }
