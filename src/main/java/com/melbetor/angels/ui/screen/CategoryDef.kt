package com.melbetor.angels.ui.screen

import androidx.compose.ui.graphics.vector.ImageVector

/** One category of actions: stable key, UI label, icon, its actions, and an optional resource icon. */
data class CategoryDef(
    val key: String,
    val label: String,
    val icon: ImageVector,
    val actions: List<ActionDef>,
    val iconRes: Int? = null,
)
