/*
 * Opening the delete confirmation only sets the flag; nothing is deleted here.
 */
package com.melbetor.angels.feature.messenger

import androidx.compose.runtime.MutableState

internal class MessengerAccountShowDelete(
    private val confirmDeleteState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { confirmDeleteState.value = true }
}
