package com.melbetor.angels

import com.melbetor.angels.data.Settings

import kotlin.Unit
import kotlin.jvm.internal.Lambda

internal class ChangeUiScale(
    private val settings: Settings
) : Lambda<Unit>(1), Function1<Int, Unit> {
    /**
     * Writes only to settings; any Int, even zero or negative, is stored.
     */
    override fun invoke(newScale: Int) {
        settings.uiScale = newScale
    }
}
