/*
 * Binds one account so that invoking it asks the view model to stop that account by id.
 */
package com.melbetor.angels.feature.messenger

import com.melbetor.angels.data.MessengerAccount
import com.melbetor.angels.viewmodel.MessengerViewModel

internal class MessengerAccountStop(
    private val viewModel: MessengerViewModel,
    private val account: MessengerAccount,
) : () -> Unit {
    override fun invoke() { viewModel.stopAccount(account.id) }
}
