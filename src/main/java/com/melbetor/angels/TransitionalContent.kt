package com.melbetor.angels

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.melbetor.angels.data.Settings
import com.melbetor.angels.ui.theme.ThemeColor

// TRANSITIONAL: stands for MainActivityContent.kt while that file is left out; deleted with it.
internal class MainActivityContent(
    settings: Settings, uiScale: Int, activity: MainActivity, isDarkTheme: MutableState<Boolean>,
    themeColor: MutableState<ThemeColor>, accentColor: MutableState<String>, edgeGlowEnabled: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {}
}
