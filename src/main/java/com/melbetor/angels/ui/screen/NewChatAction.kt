/*
 * Returns a callback that starts a new chat only when invoked.
 */
package com.melbetor.angels.ui.screen

import com.melbetor.angels.viewmodel.AgentViewModel

internal fun NewChatAction(viewModel: AgentViewModel): () -> Unit =
    { viewModel.newChat() }
