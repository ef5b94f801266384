/*
 * Runs the confirm step of deleting an account: it clears the confirmation flag, then asks the
 * view model to delete.
 */
package com.melbetor.angels.feature.messenger

import androidx.compose.runtime.MutableState

import com.melbetor.angels.data.MessengerAccount
import com.melbetor.angels.viewmodel.MessengerViewModel

internal class ConfirmDeleteAction(private val viewModel: MessengerViewModel, private val account: MessengerAccount, private val confirmDelete: MutableState<Boolean>, private val onDeleted: () -> Unit) : () -> Unit {
    override fun invoke() {
        // Cleared before the call, so the prompt closes whether deletion later succeeds or fails.
        confirmDelete.value = false
        viewModel.deleteAccount(account.id, DeleteResultHandler(onDeleted))
    }
}
