/*
 * Builds a callback that stores each edited token string in the given state.
 */
package com.melbetor.angels.ui.screen

import androidx.compose.runtime.MutableState

internal fun TelegramTokenHandler(telegramToken: MutableState<String>): (String) -> Unit = { telegramToken.value = it }
