/*
 * Callable that writes a new integer UI scale to Settings and holds no Compose state.
 */
package com.melbetor.angels

import com.melbetor.angels.data.Settings

internal class ChangeUiScale(
    private val settings: Settings
) : (Int) -> Unit {
    override fun invoke(newScale: Int) {
        settings.uiScale = newScale
    }
}
