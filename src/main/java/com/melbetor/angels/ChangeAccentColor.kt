package com.melbetor.angels

import androidx.compose.runtime.MutableState

import com.melbetor.angels.data.Settings

import kotlin.Unit
import kotlin.jvm.internal.Lambda

internal class ChangeAccentColor(
    private val settings: Settings,
    private val accentColor: MutableState<String>
) : Lambda<Unit>(1), Function1<String, Unit> {
    override fun invoke(newColor: String) {
        // The accent is a plain string, passed unchecked to both UI state and settings.
        accentColor.value = newColor
        settings.accentColor = newColor
    }
}
