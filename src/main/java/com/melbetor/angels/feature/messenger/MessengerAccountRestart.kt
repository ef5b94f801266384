/*
 * Binds one account so that invoking it asks the view model to restart that account by its id.
 */
package com.melbetor.angels.feature.messenger

import com.melbetor.angels.data.MessengerAccount
import com.melbetor.angels.viewmodel.MessengerViewModel

internal class MessengerAccountRestart(
    private val viewModel: MessengerViewModel,
    private val account: MessengerAccount,
) : () -> Unit {
    override fun invoke() { viewModel.restartAccount(account.id) }
}
