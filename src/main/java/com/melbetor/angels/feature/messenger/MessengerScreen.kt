/*
 * Lays out the Messenger tab and switches between the chat list, one account's details and an open
 * chat. Accounts, the open chat and feedback come from the view model's flows. An open chat wins
 * over account details, and details win over the list; the back button closes them in that same
 * order. Feedback is consumed into a snackbar, and the bottom nav is hidden while a chat is open.
 * The home view adds account chips, search and dialogs for new accounts and local chats. The chat
 * view keeps a composer draft, a sending flag and an armed retry id shared by its rows.
 */
package com.melbetor.angels.feature.messenger

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbetor.angels.data.MessengerAccount
import com.melbetor.angels.data.MessengerChat
import com.melbetor.angels.ui.screen.HeaderSectionIcons
import com.melbetor.angels.ui.screen.MelbetorBottomNav
import com.melbetor.angels.ui.theme.LocalAccent
import com.melbetor.angels.ui.theme.bgCard
import com.melbetor.angels.ui.theme.bgPrimary
import com.melbetor.angels.ui.theme.textPrimary
import com.melbetor.angels.ui.theme.textSecondary
import com.melbetor.angels.viewmodel.MessengerViewModel

// value, default label, description
private val accountProviders = listOf(
    Triple("whatsapp", "WhatsApp", "Link with a QR code"),
    Triple("telegram", "Telegram", "Log in with your phone"),
    Triple("local", "Local", "Notes and manual chats"),
)

/**
 * The Messenger tab: accounts, the chat list and an open chat. The header's four icons are Files,
 * Inbox, Crons and Settings.
 */
@Composable
fun MessengerScreen(
    viewModel: MessengerViewModel,
    isDark: Boolean,
    onBack: () -> Unit,
    onSecretaryTab: () -> Unit,
    onCodingTab: () -> Unit,
    onWorkspace: () -> Unit,
    onInbox: () -> Unit,
    onCrons: () -> Unit,
    onSettings: () -> Unit,
) {
    // The three flows are collected here so that every branch below reacts to the same snapshot.
    val accounts by viewModel.accounts.collectAsState()
    val openChat by viewModel.openChat.collectAsState()
    val feedback by viewModel.feedback.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    // Only the account id is kept, and the account is looked up again on each recomposition. If
    // that account leaves the list, details is null and the list shows again.
    var detailsAccountId by remember { mutableStateOf<String?>(null) }
    // confirmDelete is hoisted here and passed to AccountDetailsView, which shows the delete
    // dialog while it is true.
    val confirmDelete = remember { mutableStateOf(false) }
    // Leaving the tab stops the message poll but keeps the open chat, so it is resumed here.
    LaunchedEffect(Unit) { viewModel.openChat.value?.let(viewModel::openChat) }
    // Each non-null feedback is cleared in the view model before it is shown. Because the value
    // goes back to null, posting the same text again counts as a change.
    LaunchedEffect(feedback) {
        feedback?.let {
            viewModel.setFeedback(null)
            snackbar.showSnackbar(it)
        }
    }
    // A local copy lets the null checks below smart-cast the delegated state.
    val chat = openChat
    val details = accounts.firstOrNull { it.id == detailsAccountId }
    // With a chat open, back closes it. Otherwise, with details shown, back returns to the list.
    // With neither, back is not intercepted here.
    BackHandler(chat != null) { viewModel.closeChat() }
    BackHandler(chat == null && details != null) { detailsAccountId = null }
    Box(Modifier.fillMaxSize().background(bgPrimary(isDark))) {
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            when {
                // The chat's account may be absent from the list, in which case null is passed.
                chat != null -> MessengerChatView(viewModel, chat, accounts.firstOrNull { it.id == chat.accountId }, isDark, Modifier.weight(1f))
                details != null -> AccountDetailsView(viewModel, details, isDark, confirmDelete, { detailsAccountId = null }, Modifier.weight(1f))
                else -> MessengerHome(viewModel, accounts, isDark, { detailsAccountId = it }, onWorkspace, onInbox, onCrons, onSettings, Modifier.weight(1f))
            }
            // The bottom nav is left out while a chat is open, so the composer sits at the bottom
            // edge.
            if (chat == null) {
                MelbetorBottomNav("messenger", isDark, onAngels = onBack, onMessenger = MessengerTabNoOp, onSecretary = onSecretaryTab, onCoding = onCodingTab)
            }
        }
        SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter).padding(bottom = 90.dp))
    }
}

@Composable
private fun MessengerHome(
    viewModel: MessengerViewModel,
    accounts: List<MessengerAccount>,
    isDark: Boolean,
    onAccountDetails: (String) -> Unit,
    onWorkspace: () -> Unit,
    onInbox: () -> Unit,
    onCrons: () -> Unit,
    onSettings: () -> Unit,
    modifier: Modifier,
) {
    // Chats, the selected account and the loading flag are collected only while the list is shown.
    val chats by viewModel.chats.collectAsState()
    val selectedAccountId by viewModel.selectedAccountId.collectAsState()
    val loading by viewModel.loading.collectAsState()
    // The field starts from the view model's query, so the filter shown on return matches the
    // list. Every edit is also passed to setSearch.
    var search by remember { mutableStateOf(viewModel.searchQuery) }
    var showAddAccount by remember { mutableStateOf(false) }
    var showNewChat by remember { mutableStateOf(false) }
    // After a create, the new account's details open. A null result leaves the list in place.
    if (showAddAccount) AddAccountDialog(isDark, { showAddAccount = false }) { provider, label ->
        showAddAccount = false
        viewModel.createAccount(provider, label) { account -> account?.let { onAccountDetails(it.id) } }
    }
    // A new chat goes to the selected account, else to the first local one.
    val chatAccount = accounts.firstOrNull { it.id == selectedAccountId } ?: accounts.firstOrNull { it.provider == "local" }
    // When neither a selected nor a local account exists, no dialog and no New chat icon appear.
    if (showNewChat && chatAccount != null) NewChatDialog(chatAccount, { showNewChat = false }) { title ->
        showNewChat = false
        // A created chat opens straight away; a null result does nothing.
        viewModel.createLocalChat(chatAccount.id, title) { created -> created?.let(viewModel::openChat) }
    }
    Column(modifier) {
        Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Messenger", color = textPrimary(isDark), fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            if (chatAccount != null) IconButton(onClick = { showNewChat = true }) { Icon(Icons.Filled.Edit, "New chat", tint = textSecondary(isDark)) }
            HeaderSectionIcons(null, isDark, onFiles = onWorkspace, onInbox = onInbox, onCrons = onCrons, onSettings = onSettings)
        }
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each chip shows label and status, for example "Work · connected", and tapping it
            // selects that account.
            for (account in accounts) {
                FilterChip(
                    selected = account.id == selectedAccountId,
                    onClick = { viewModel.selectAccount(account.id) },
                    label = { Text("${account.label} · ${account.status}", fontSize = 12.sp) },
                )
            }
            IconButton(onClick = { showAddAccount = true }) { Icon(Icons.Filled.Add, "Add account", tint = textSecondary(isDark)) }
        }
        // Manage account appears only while an account is selected and opens that account's
        // details.
        selectedAccountId?.let { id ->
            TextButton(onClick = { onAccountDetails(id) }, modifier = Modifier.padding(horizontal = 8.dp)) { Text("Manage account") }
        }
        OutlinedTextField(
            search,
            { search = it; viewModel.setSearch(it) },
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
            placeholder = { Text("Search chats") },
            singleLine = true,
            shape = RoundedCornerShape(18.dp),
        )
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
            // Rows are keyed through MessengerChatIdSelector, and tapping a row opens that chat.
            items(chats, key = MessengerChatIdSelector) { item -> ChatRow(item, isDark) { viewModel.openChat(item) } }
        }
    }
}

@Composable
private fun AddAccountDialog(isDark: Boolean, onDismiss: () -> Unit, onCreate: (String, String) -> Unit) {
    // The first provider in accountProviders, "whatsapp", is preselected, and the label starts
    // empty.
    val providerState = remember { mutableStateOf(accountProviders.first().first) }
    val labelState = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Add account") },
        text = {
            Column {
                for ((value, label, description) in accountProviders) {
                    // The same select action serves the whole row and its radio button, so tapping
                    // either picks the provider.
                    val select = AddAccountDialogProviderSelect(value, providerState)
                    Row(Modifier.fillMaxWidth().clickable(onClick = select), verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = providerState.value == value, onClick = select)
                        Column {
                            Text(label, color = textPrimary(isDark), fontSize = 14.sp)
                            Text(description, color = textSecondary(isDark), fontSize = 12.sp)
                        }
                    }
                }
                // The label field is a BasicTextField, so its hint is drawn by the decoration box
                // built from labelState.
                BasicTextField(
                    labelState.value,
                    AddAccountDialogLabelChange(labelState),
                    Modifier.fillMaxWidth().padding(top = 8.dp).background(bgCard(isDark), RoundedCornerShape(10.dp)).padding(10.dp),
                    textStyle = TextStyle(color = textPrimary(isDark), fontSize = 14.sp),
                    singleLine = true,
                    decorationBox = { AddAccountDialogLabelHint(isDark, labelState)(it) },
                )
            }
        },
        confirmButton = { TextButton(onClick = AddAccountDialogConfirm(accountProviders, onCreate, providerState, labelState)) { Text("Add") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

@Composable
private fun NewChatDialog(account: MessengerAccount, onDismiss: () -> Unit, onCreate: (String) -> Unit) {
    var title by remember { mutableStateOf("") }
    // Create is enabled only for a non-blank title, and the title is trimmed before onCreate
    // receives it.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("New chat in ${account.label}") },
        text = { OutlinedTextField(title, { title = it }, placeholder = { Text("Title") }, singleLine = true) },
        confirmButton = { TextButton(onClick = { onCreate(title.trim()) }, enabled = title.isNotBlank()) { Text("Create") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

@Composable
private fun AccountDetailsView(
    viewModel: MessengerViewModel,
    account: MessengerAccount,
    isDark: Boolean,
    confirmDelete: MutableState<Boolean>,
    onClose: () -> Unit,
    modifier: Modifier,
) {
    // The dialog shows while confirmDelete is true. Outside taps and Cancel both go through
    // DismissConfirmAction, and Delete goes through ConfirmDeleteAction with onClose.
    if (confirmDelete.value) {
        AlertDialog(
            onDismissRequest = DismissConfirmAction(confirmDelete),
            title = { Text("Delete ${account.label}?") },
            text = { Text("The account and its chats are removed from the server.") },
            confirmButton = { TextButton(onClick = ConfirmDeleteAction(viewModel, account, confirmDelete, onClose)) { Text("Delete") } },
            dismissButton = { TextButton(onClick = DismissConfirmAction(confirmDelete)) { Text("Cancel") } },
        )
    }
    Column(modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onClose) { Icon(Icons.Filled.ArrowBack, "Back", tint = textPrimary(isDark)) }
            Column {
                Text(account.label, color = textPrimary(isDark), fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                Text("${account.provider} · ${account.status}", color = textSecondary(isDark), fontSize = 12.sp)
            }
        }
        // A single-item LazyColumn gives the details a scrollable area below the fixed header.
        // account.running and confirmDelete are passed in with the account.
        LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 16.dp)) {
            item { AccountDetailsItem(account, isDark, viewModel, account.running, confirmDelete) }
        }
    }
}

@Composable
private fun MessengerChatView(viewModel: MessengerViewModel, chat: MessengerChat, account: MessengerAccount?, isDark: Boolean, modifier: Modifier) {
    // Messages stay a State, not a delegated value, so the State itself can be handed to
    // ChatItemContent for each row.
    val messages = viewModel.messages.collectAsState()
    val secretaryStatus by viewModel.secretaryStatus.collectAsState()
    // The draft is keyed on the chat id, so opening another chat starts with an empty composer.
    val composerText = remember(chat.id) { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    // armedRetryId is shared by every row through ChatItemContent.
    val armedRetryId = remember { mutableStateOf<String?>(null) }
    val listState = rememberLazyListState()
    val accent = LocalAccent.current
    // The list scrolls to the last message whenever the count changes, including the first load.
    // An update that keeps the count does not scroll.
    LaunchedEffect(messages.value.size) { if (messages.value.isNotEmpty()) listState.scrollToItem(messages.value.size - 1) }
    // Local accounts are always ready. Other accounts need to be running, and an account missing
    // from the list is never ready.
    val connectorReady = account != null && (account.provider == "local" || account.running)
    // This is the id of the newest inbound message, or null when there is none. Every row receives
    // it, along with whether a secretary status exists.
    val lastInboundId = messages.value.lastOrNull { it.direction == "in" }?.id
    Column(modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = viewModel::closeChat) { Icon(Icons.Filled.ArrowBack, "Back", tint = textPrimary(isDark)) }
            Column {
                Text(chat.title, color = textPrimary(isDark), fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                // The status line appears only while the view model reports a secretary status.
                secretaryStatus?.let { Text("${it.agent} is ${it.state}…", color = accent, fontSize = 12.sp) }
            }
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState) {
            // Keys come from message ids, so rows keep their state when messages are inserted or
            // shift position.
            items(
                count = messages.value.size,
                key = { messages.value[it].id },
            ) { index ->
                ChatItemContent(isDark, chat, connectorReady, lastInboundId, secretaryStatus != null, messages, armedRetryId, viewModel)(this, index)
            }
        }
        Row(Modifier.fillMaxWidth().padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // The composer grows to at most five lines.
            BasicTextField(
                composerText.value,
                ComposerTextUpdater(composerText),
                Modifier.weight(1f).background(bgCard(isDark), RoundedCornerShape(18.dp)).padding(horizontal = 14.dp, vertical = 10.dp),
                textStyle = TextStyle(color = textPrimary(isDark), fontSize = 15.sp),
                maxLines = 5,
                decorationBox = { ComposerPlaceholder(chat, isDark, composerText)(it) },
            )
            // SendAction receives the draft and sending states, and the button content reads those
            // same states to draw itself.
            IconButton(onClick = SendAction(viewModel, chat, composerText, sending)) { SendButtonContent(isDark, accent, sending, composerText)() }
        }
    }
}
