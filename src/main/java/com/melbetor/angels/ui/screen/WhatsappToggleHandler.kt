/*
 * Builds a callback that stores each toggled Boolean in the given WhatsApp state.
 */
package com.melbetor.angels.ui.screen

import androidx.compose.runtime.MutableState

internal fun WhatsappToggleHandler(whatsapp: MutableState<Boolean>): (Boolean) -> Unit = { whatsapp.value = it }
