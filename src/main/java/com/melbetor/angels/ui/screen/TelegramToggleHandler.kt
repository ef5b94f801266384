/*
 * Builds a callback that stores each toggled Boolean in the given Telegram state.
 */
package com.melbetor.angels.ui.screen

import androidx.compose.runtime.MutableState

internal fun TelegramToggleHandler(telegram: MutableState<Boolean>): (Boolean) -> Unit = { telegram.value = it }
