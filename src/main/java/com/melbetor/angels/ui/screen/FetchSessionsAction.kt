/*
 * Returns a callback that loads the named agent's chat sessions only when invoked.
 */
package com.melbetor.angels.ui.screen

import com.melbetor.angels.viewmodel.AgentViewModel

internal fun FetchSessionsAction(
    viewModel: AgentViewModel,
    name: String,
): () -> Unit {
    return { viewModel.fetchChatSessions(name) }
}
