/*
 * Builds the agent list's lazy body as a function object that is invoked with a LazyListScope.
 * Each invocation reads the search query once, and that query decides whether the two fixed rows
 * are added. Every agent in filteredAgents then gets its own item rendered by AgentItemContent.
 * The server map and the three snapshot maps pass through unchanged, so each agent item reads its
 * preview, time and metadata itself.
 */
package com.melbetor.angels.ui.screen

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.melbetor.angels.data.Agent
import com.melbetor.angels.data.AgentMeta

/**
 * Lazy content of the agent list: the "saved messages" and "groups" rows while
 * they match the search query, followed by one item per filtered agent.
 */
internal class AgentListLazyContent(
    private val filteredAgents: List<Agent>,
    private val searchQuery: MutableState<String>,
    private val isDarkTheme: Boolean,
    private val onSavedMessages: () -> Unit,
    private val onGroups: () -> Unit,
    private val onAgentChat: (Agent) -> Unit,
    private val onAgentLongPress: (Agent) -> Unit,
    private val getPhotoPath: (String) -> String?,
    private val agentServerMap: Map<String, String>,
    private val lastPreviews: SnapshotStateMap<String, String>,
    private val lastTimes: SnapshotStateMap<String, String>,
    private val meta: SnapshotStateMap<String, AgentMeta>
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // The query is normalised before matching, so "  GRO " becomes "gro" and keeps only the
        // groups row.
        val query = searchQuery.value.trim().lowercase()
        // This is a substring test against the fixed label: "saved" or "messages" keeps the row,
        // "xyz" drops it, and a blank query shows both rows.
        if (query.isBlank() || "saved messages".contains(query)) {
            scope.item(key = "row-saved-messages") {
                SavedMessagesRow(isDarkTheme = isDarkTheme, onClick = onSavedMessages)
            }
        }
        if (query.isBlank() || "groups".contains(query)) {
            scope.item(key = "row-groups") {
                GroupsRow(isDarkTheme = isDarkTheme, onClick = onGroups)
            }
        }
        // Items are keyed by agent name, so names must be unique within filteredAgents, and each
        // item keeps its state when the filtered order changes.
        scope.items(
            items = filteredAgents,
            key = { it.name }
        ) { agent -> AgentItemContent(
            agent = agent,
            isDarkTheme = isDarkTheme,
            onAgentChat = onAgentChat,
            onAgentLongPress = onAgentLongPress,
            getPhotoPath = getPhotoPath,
            agentServerMap = agentServerMap,
            lastPreviews = lastPreviews,
            lastTimes = lastTimes,
            meta = meta
        ) }
    }
}
