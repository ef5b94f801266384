/*
 * Stages of a setup flow; ordinals follow declaration order, with URL first and CONNECTING last.
 */
package com.melbetor.angels.ui.screen

enum class Step {
    URL,
    CODE,
    API_KEY,
    CONNECTING,
}
