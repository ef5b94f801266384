package com.melbetor.angels.ui.screen

import androidx.compose.runtime.MutableState

/**
 * Returns a callback that stores each edited token text in the state.
 */
internal fun ChTelegramTokenHandler(chTelegramToken: MutableState<String>): (String) -> Unit = { chTelegramToken.value = it }
