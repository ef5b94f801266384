/*
 * Maps stored string keys to theme color choices, with Default for null or unknown keys.
 */
package com.melbetor.angels.ui.theme

enum class ThemeColor(val key: String, val label: String) {
    Default("default", "Default"),
    Slate("slate", "Slate");

    companion object {
        fun fromKey(key: String?): ThemeColor =
            entries.firstOrNull { it.key == key } ?: Default
    }
}
