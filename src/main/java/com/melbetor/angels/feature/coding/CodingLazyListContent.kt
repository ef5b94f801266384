/*
 * Builds the rows of the coding chat list from snapshot state, in this top-to-bottom order: an
 * empty-state row, one row per message, a tools header, one row per pending permission, one row
 * per elicitation, and an error row. Each list is read once per pass into a local, so the count
 * and every key, type and content lookup for that block index the same list. Permission and
 * elicitation rows also receive the scope, session id, repository, their own list state and the
 * error state, so their handlers can call the repository and update that state.
 */
package com.melbetor.angels.feature.coding

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

import com.melbetor.angels.data.AgentRepository
import com.melbetor.angels.feature.secretary.ItemContentTypeAt
import com.melbetor.angels.feature.secretary.ItemKeyAt

import kotlinx.coroutines.CoroutineScope

internal class CodingLazyListContent(
    private val messagesDelegate: MutableState<List<CodingMessage>>,
    private val errorDelegate: MutableState<String?>,
    private val isDarkTheme: Boolean,
    private val selectedProviderIdDelegate: MutableState<String?>,
    private val projectPathDelegate: MutableState<String>,
    private val toolsDelegate: MutableState<List<CodingTool>>,
    private val permissionsDelegate: MutableState<List<CodingPermission>>,
    private val scope: CoroutineScope,
    private val sessionIdDelegate: MutableState<String?>,
    private val repository: AgentRepository,
    private val elicitationsDelegate: MutableState<List<CodingElicitation>>
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // The placeholder needs both conditions: with zero messages but a pending error, only the
        // error row appears at the bottom, and no placeholder is shown.
        if (messagesDelegate.value.isEmpty() && errorDelegate.value == null) {
            lazyColumn.item {
                EmptyStateItem(
                    isDarkTheme = isDarkTheme,
                    selectedProviderIdDelegate = selectedProviderIdDelegate,
                    projectPathDelegate = projectPathDelegate
                )
            }
        }
        // Reading the list once keeps the size passed as count matched to the list that the key,
        // type and content lambdas index into, even if the state is replaced before those lambdas
        // run.
        val messageItems = messagesDelegate.value
        lazyColumn.items(
            count = messageItems.size,
            key = ItemKeyAt(MessageKey, messageItems),
            contentType = ItemContentTypeAt(MessageContentType, messageItems),
            itemContent = MessageItemContent(messageItems, isDarkTheme)
        )
        // The header row is emitted only when at least one tool exists.
        if (!toolsDelegate.value.isEmpty()) {
            lazyColumn.item {
                ToolsHeaderItem(toolsDelegate = toolsDelegate, isDarkTheme = isDarkTheme)
            }
        }
        // Each permission row gets its own handler built around that permission, so an action
        // applies to the item that was tapped.
        val permissionItems = permissionsDelegate.value
        lazyColumn.items(
            count = permissionItems.size,
            key = ItemKeyAt(PermissionKey, permissionItems),
            contentType = { index -> PermissionContentType(permissionItems[index]) },
            itemContent = { index ->
                val permission = permissionItems[index]
                PermissionCard(
                    permission = permission,
                    isDarkTheme = isDarkTheme,
                    onAction = PermissionActionHandler(
                        scope = scope,
                        sessionIdDelegate = sessionIdDelegate,
                        repository = repository,
                        permission = permission,
                        permissionsDelegate = permissionsDelegate,
                        errorDelegate = errorDelegate
                    )
                )
            }
        )
        // The type function passed here returns null for every elicitation, so these rows get no
        // distinguishing content type.
        val elicitationItems = elicitationsDelegate.value
        lazyColumn.items(
            count = elicitationItems.size,
            key = ItemKeyAt(ElicitationKey, elicitationItems),
            contentType = ItemContentTypeAt({ null }, elicitationItems),
            itemContent = ElicitationItemContent(
                elicitationItems = elicitationItems,
                isDarkTheme = isDarkTheme,
                scope = scope,
                sessionIdDelegate = sessionIdDelegate,
                repository = repository,
                elicitationsDelegate = elicitationsDelegate,
                errorDelegate = errorDelegate
            )
        )
        // Copying the error into a local lets the compiler treat it as non-null and pins the row
        // to the message read during this pass.
        val message = errorDelegate.value
        if (message != null) {
            lazyColumn.item {
                ErrorItem(message = message, errorDelegate = errorDelegate)
            }
        }
    }
}
