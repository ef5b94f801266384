/*
 * Cancels a pending delete by clearing the shared confirmDelete flag; nothing is deleted.
 */
package com.melbetor.angels.feature.messenger

import androidx.compose.runtime.MutableState

internal class DismissConfirmAction(private val confirmDelete: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        confirmDelete.value = false
    }
}
