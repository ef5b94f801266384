/*
 * A callable that writes the new UI scale straight into settings.
 */
package com.melbetor.angels.ui.screen

import com.melbetor.angels.data.Settings

internal class UiScaleSetter(val settings: Settings) {
    operator fun invoke(newScale: Int) { settings.uiScale = newScale }
}
