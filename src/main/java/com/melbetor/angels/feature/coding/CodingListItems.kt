/*
 * Supplies the pieces of the coding chat's lazy list: key and content-type lambdas, rows for the
 * empty state, messages, tools and errors, and cards that answer permission and elicitation
 * requests. Every piece reads or writes MutableState objects owned by the screen, so removing an
 * answered card or setting an error here recomposes the list. Both kinds of answer take the same
 * path: launch on the given scope, send the answer with the current session id, drop that
 * request's card on success, and otherwise show the server's error or a fallback text.
 */
package com.melbetor.angels.feature.coding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melbetor.angels.data.AgentRepository
import com.melbetor.angels.ui.theme.LocalAccent
import com.melbetor.angels.ui.theme.bgCard
import com.melbetor.angels.ui.theme.red
import com.melbetor.angels.ui.theme.textPrimary
import com.melbetor.angels.ui.theme.textSecondary

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Lazy list keys must be unique within one list, and Compose rejects a duplicate key, so message
 * ids and request ids must not repeat.
 */
internal val MessageKey: (CodingMessage) -> Any = { it.id }
/**
 * Grouping by role means a recycled row is only reused for a message of the same role.
 */
internal val MessageContentType: (CodingMessage) -> Any? = { message -> message.role }
internal val PermissionKey: (CodingPermission) -> Any = { it.requestId }
internal val PermissionContentType: (CodingPermission) -> Any? = { "permission" }
internal val ElicitationKey: (CodingElicitation) -> Any = { it.requestId }

/** Shown before the first message: the chosen provider and project folder. */
@Composable
internal fun EmptyStateItem(
    isDarkTheme: Boolean,
    selectedProviderIdDelegate: MutableState<String?>,
    projectPathDelegate: MutableState<String>,
) = Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
    Text("Start a coding session", color = textPrimary(isDarkTheme), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    Text("Provider: ${selectedProviderIdDelegate.value ?: "none"}", color = textSecondary(isDarkTheme), fontSize = 13.sp)
    // A blank path shows the placeholder wording instead of an empty label.
    Text(
        "Folder: ${projectPathDelegate.value.ifBlank { "chosen on the first send" }}",
        color = textSecondary(isDarkTheme),
        fontSize = 13.sp,
    )
}

/**
 * Returns a row builder that looks up items by index, matching the shape an items(count) call
 * takes, so the index must lie within items. User messages sit at the end edge on an accent-tinted
 * bubble, other roles sit at the start on a card, and system messages show as small plain text
 * with no bubble.
 */
internal fun MessageItemContent(items: List<CodingMessage>, isDarkTheme: Boolean): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val message = items[index]
    val user = message.role == CodingRole.User
    Box(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp), contentAlignment = if (user) Alignment.CenterEnd else Alignment.CenterStart) {
        when (message.role) {
            CodingRole.System -> Text(message.text, color = textSecondary(isDarkTheme), fontSize = 12.sp)
            else -> Box(
                Modifier.widthIn(max = 320.dp)
                    .background(if (user) LocalAccent.current.copy(alpha = 0.2f) else bgCard(isDarkTheme), RoundedCornerShape(14.dp))
                    .padding(10.dp)
            ) {
                Text(message.text, color = textPrimary(isDarkTheme), fontSize = 14.sp)
            }
        }
    }
}

/** The session's tool calls with their status. */
@Composable
internal fun ToolsHeaderItem(toolsDelegate: MutableState<List<CodingTool>>, isDarkTheme: Boolean) =
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
        Text("TOOLS", color = textSecondary(isDarkTheme), fontSize = 10.sp, fontWeight = FontWeight.Bold)
        // One line per tool, in list order, giving its title and status. An empty list leaves only
        // the heading.
        for (tool in toolsDelegate.value) {
            Text("${tool.title} · ${tool.status}", color = textPrimary(isDarkTheme), fontSize = 12.sp)
        }
    }

/** A permission request: one button per option, each answering with its option id. */
@Composable
internal fun PermissionCard(permission: CodingPermission, isDarkTheme: Boolean, onAction: (String) -> Unit) =
    RequestCard(permission.title, isDarkTheme) {
        // An empty options list gives a card with a title and no buttons.
        for (option in permission.options) {
            OutlinedButton(onClick = { onAction(option.id) }) { Text(option.name, fontSize = 12.sp) }
        }
    }

/**
 * Shared frame for permission and elicitation cards. The padding before the background acts as an
 * outer margin, and the padding after it insets the content.
 */
@Composable
private fun RequestCard(title: String, isDarkTheme: Boolean, buttons: @Composable () -> Unit) = Column(
    Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)
        .background(bgCard(isDarkTheme), RoundedCornerShape(14.dp)).padding(12.dp)
) {
    Text(title, color = textPrimary(isDarkTheme), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    // Buttons sit in a single row with 8dp gaps and do not wrap.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { buttons() }
}

/** Answers one permission; the card goes away when the server takes the answer. */
internal class PermissionActionHandler(
    private val scope: CoroutineScope,
    private val sessionIdDelegate: MutableState<String?>,
    private val repository: AgentRepository,
    private val permission: CodingPermission,
    private val permissionsDelegate: MutableState<List<CodingPermission>>,
    private val errorDelegate: MutableState<String?>,
) : (String) -> Unit {
    /**
     * Implementing (String) -> Unit lets one instance per card be passed straight in as onAction.
     */
    override fun invoke(optionId: String) {
        // Without a session id the click is ignored and nothing is sent.
        val sessionId = sessionIdDelegate.value ?: return
        scope.launch {
            // The card list is read again when the call succeeds and filtered by request id, so
            // cards added or removed while the call ran are kept as they are.
            repository.answerCodingPermission(sessionId, permission.requestId, optionId)
                .onSuccess { res ->
                    if (res.success) permissionsDelegate.value = permissionsDelegate.value.filter { it.requestId != permission.requestId }
                    else errorDelegate.value = res.error.ifBlank { "Could not answer the permission" }
                }
                .onFailure { errorDelegate.value = it.message ?: "Could not answer the permission" }
        }
    }
}

/**
 * Unlike PermissionActionHandler, this builds its answer lambda inline for each row, bound to the
 * elicitation at that index. acceptElicitation and declineElicitation turn it into the two button
 * actions.
 */
internal fun ElicitationItemContent(
    elicitationItems: List<CodingElicitation>,
    isDarkTheme: Boolean,
    scope: CoroutineScope,
    sessionIdDelegate: MutableState<String?>,
    repository: AgentRepository,
    elicitationsDelegate: MutableState<List<CodingElicitation>>,
    errorDelegate: MutableState<String?>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val elicitation = elicitationItems[index]
    val onAnswer: (String) -> Unit = { action ->
        sessionIdDelegate.value?.let { sessionId ->
            scope.launch {
                // Follows the same rules as permissions: nothing is sent without a session, and on
                // success only the answered request is removed.
                repository.answerCodingElicitation(sessionId, elicitation.requestId, action)
                    .onSuccess { res ->
                        if (res.success) elicitationsDelegate.value = elicitationsDelegate.value.filter { it.requestId != elicitation.requestId }
                        else errorDelegate.value = res.error.ifBlank { "Could not answer the question" }
                    }
                    .onFailure { errorDelegate.value = it.message ?: "Could not answer the question" }
            }
        }
    }
    RequestCard(elicitation.message, isDarkTheme) {
        OutlinedButton(onClick = acceptElicitation(onAnswer)) { Text("Accept", fontSize = 12.sp) }
        OutlinedButton(onClick = declineElicitation(onAnswer)) { Text("Decline", fontSize = 12.sp) }
    }
}

/** The last error, with a button that dismisses it. */
@Composable
internal fun ErrorItem(message: String, errorDelegate: MutableState<String?>) = Row(
    Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)
        .background(red.copy(alpha = 0.12f), RoundedCornerShape(10.dp)).padding(horizontal = 10.dp),
    verticalAlignment = Alignment.CenterVertically,
) {
    // A weight of 1 gives the text the row's width beside the button, so long errors wrap instead
    // of pushing Dismiss off the row.
    Text(message, color = red, fontSize = 13.sp, modifier = Modifier.weight(1f))
    TextButton(onClick = { errorDelegate.value = null }) { Text("Dismiss") }
}
