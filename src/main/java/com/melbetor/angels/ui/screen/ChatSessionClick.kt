package com.melbetor.angels.ui.screen

import com.melbetor.angels.data.ChatSessionInfo
import com.melbetor.angels.viewmodel.AgentViewModel

/** Click handler for one chat-session row: loads that session for the given name. */
internal fun chatSessionClick(
    viewModel: AgentViewModel,
    name: String,
    session: ChatSessionInfo,
): () -> Unit = { viewModel.loadChatSession(name, session.id) }
