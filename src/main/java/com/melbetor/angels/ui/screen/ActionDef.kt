package com.melbetor.angels.ui.screen

import androidx.compose.ui.graphics.vector.ImageVector

/** One action: stable key, UI label, description, and an optional vector or resource icon. */
data class ActionDef(
    val key: String,
    val label: String,
    val description: String,
    val icon: ImageVector? = null,
    val iconRes: Int? = null,
)
