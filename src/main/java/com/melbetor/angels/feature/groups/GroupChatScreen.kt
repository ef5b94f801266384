/*
 * Shows a three-level group chat browser, working against the first configured server: a list of
 * groups, the topics of one group, and the message thread of one topic. Which level is drawn
 * depends only on selectedGroup and selectedTopic, and the loading spinner takes precedence over
 * all of them. Picking a group stores it and requests its detail. The detail response fills topics
 * and sets selectedTopic, which switches to the thread and keys a polling effect that appends new
 * messages by id. Sending only posts the text, and the poll brings it into view. The back arrow
 * undoes one level at a time before leaving the screen.
 */
package com.melbetor.angels.feature.groups

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbetor.angels.data.AgentRepository
import com.melbetor.angels.data.GroupCreateRequest
import com.melbetor.angels.data.GroupMessage
import com.melbetor.angels.data.GroupSummary
import com.melbetor.angels.data.GroupTopic
import com.melbetor.angels.data.Settings
import com.melbetor.angels.ui.screen.subColors
import com.melbetor.angels.ui.theme.green
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Topic id used when nothing else names one: the first detail load for a group, a send or poll
 * with no selected topic, and the topic shown in the top bar.
 */
private const val DEFAULT_TOPIC = "general"

/**
 * All state lives in remembered values inside this composable, so it survives recomposition but is
 * lost when the screen leaves composition. The nested helpers close over that state and write it
 * from IO coroutines launched on the remembered scope, and that scope is cancelled when the screen
 * leaves composition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupChatScreen(isDarkTheme: Boolean = false, onBack: () -> Unit) {
    val context = LocalContext.current
    // Settings and the server list are read once, when the screen first composes. A server added
    // or changed while the screen is open is not seen until it is composed again.
    val settings = remember { Settings(context) }
    val scope = rememberCoroutineScope()
    val c = subColors(isDarkTheme)

    // groups feeds the group list, and selectedGroup and selectedTopic choose the view. topics and
    // messages belong to the current selection and are cleared when the selection moves away from
    // them.
    var groups by remember { mutableStateOf<List<GroupSummary>>(emptyList()) }
    var selectedGroup by remember { mutableStateOf<GroupSummary?>(null) }
    var selectedTopic by remember { mutableStateOf<GroupTopic?>(null) }
    var topics by remember { mutableStateOf<List<GroupTopic>>(emptyList()) }
    var messages by remember { mutableStateOf<List<GroupMessage>>(emptyList()) }
    // Starts true, so the first frames show the spinner until loadGroups finishes, whether it
    // succeeds or fails.
    var isLoading by remember { mutableStateOf(true) }
    var messageText by remember { mutableStateOf("") }
    var isSending by remember { mutableStateOf(false) }
    var showCreateDialog by remember { mutableStateOf(false) }
    var newGroupName by remember { mutableStateOf("") }
    var newGroupDescription by remember { mutableStateOf("") }

    val servers = remember { settings.servers }
    val serverConfig = remember {
        // Only the first configured server is used. With no servers this is null, and every loader
        // returns before starting a request (loadGroups clears the spinner first).
        servers.firstOrNull()?.let { ServerConfigData(it.url, it.apiKey) }
    }

    // Clears the spinner whether the call succeeded, returned a failed Result, or threw. A failure
    // leaves the previous list in place. Each call builds a fresh AgentRepository from the stored
    // url and key.
    fun loadGroups() {
        val server = serverConfig ?: run { isLoading = false; return }
        scope.launch(Dispatchers.IO) {
            try {
                val repo = AgentRepository(server.url, server.apiKey)
                repo.listGroups().onSuccess { groups = it.groups }
                isLoading = false
            } catch (e: Exception) { isLoading = false }
        }
    }

    // The detail request only takes the group id; the topic is picked from the topics it lists.
    fun loadGroupDetail(groupId: String, topicId: String = DEFAULT_TOPIC) {
        // A missing server and any failure are both silent: topics and selectedTopic keep whatever
        // values they had.
        val server = serverConfig ?: return
        scope.launch(Dispatchers.IO) {
            try {
                val repo = AgentRepository(server.url, server.apiKey)
                // Setting selectedTopic from the response is what moves the screen from the topic
                // list to the chat view and starts polling. The topic shown is topicId when the
                // group has it, else the server's detail.topic, whose messages come with the detail;
                // another topic's messages come from the poll, which starts from 0.
                repo.getGroup(groupId).onSuccess { detail ->
                    topics = detail.topics
                    // If the group has no topic with topicId and detail.topic is null,
                    // selectedTopic becomes null, so the topic list is shown instead of the chat.
                    selectedTopic = detail.topics.firstOrNull { it.id == topicId } ?: detail.topic
                    messages = if (selectedTopic?.id == detail.topic?.id) detail.messages else emptyList()
                }
            } catch (e: Exception) {}
        }
    }

    // Posts a new group built from the trimmed dialog fields. A blank name is ignored here as well
    // as by the disabled Create button.
    fun createGroup() {
        if (newGroupName.isBlank()) return
        val server = serverConfig ?: return
        scope.launch(Dispatchers.IO) {
            try {
                val repo = AgentRepository(server.url, server.apiKey)
                // getOrThrow turns a failed Result into an exception. On failure the dialog stays
                // open with the typed name and description, ready for another try.
                repo.createGroup(GroupCreateRequest(newGroupName.trim(), newGroupDescription.trim())).getOrThrow()
                showCreateDialog = false
                newGroupName = ""
                newGroupDescription = ""
                // Reloads the list so the new group appears. This starts its own coroutine and
                // does not set isLoading, so no spinner is shown.
                loadGroups()
            } catch (e: Exception) {}
        }
    }

    // Posts the trimmed input to the selected group and topic. isSending blocks a second send
    // while one is in flight and also disables the send button.
    fun sendMessage() {
        val text = messageText.trim()
        // Example: input "  hi " is sent as "hi", while input of only spaces does nothing and
        // stays in the field.
        if (text.isBlank() || isSending) return
        val groupId = selectedGroup?.id ?: return
        val topicId = selectedTopic?.id ?: DEFAULT_TOPIC
        isSending = true
        // The input is cleared before the request goes out; a failed post puts the text back into
        // an input still empty. The sent message is not added to the list here; it shows up only
        // when the poll returns it.
        messageText = ""
        scope.launch(Dispatchers.IO) {
            try {
                val repo = AgentRepository(serverConfig!!.url, serverConfig.apiKey)
                // A reply whose success flag is false fails check, which throws, so it is handled
                // the same way as a network error.
                check(repo.postGroupMessage(groupId, text, topicId).getOrThrow().success)
            } catch (e: Exception) {
                if (messageText.isEmpty()) messageText = text
            }
            // Reached after both success and failure, so the button is re-enabled in either case.
            isSending = false
        }
    }

    // Read when the effect below starts. The effect is keyed on the two ids, so it restarts
    // whenever the group or topic changes and returns at once when either becomes null.
    val pollActive = selectedGroup != null && selectedTopic != null

    // Poll for new messages when viewing group chat; waits only after an error
    LaunchedEffect(selectedGroup?.id, selectedTopic?.id) {
        if (!pollActive) return@LaunchedEffect
        val group = selectedGroup ?: return@LaunchedEffect
        val topicId = selectedTopic?.id ?: DEFAULT_TOPIC
        // Polling resumes after the newest message already in the list, or from 0 if the list is
        // empty. For example, shown ids 3 and 7 give afterId 7.
        var afterId = messages.maxOfOrNull { it.id } ?: 0
        val server = serverConfig ?: return@LaunchedEffect
        while (true) {
            try {
                val repo = AgentRepository(server.url, server.apiKey)
                repo.getGroupUpdates(group.id, afterId, topicId, 25).onSuccess { r ->
                    for (update in r.updates) {
                        // Only "new_message" changes state; "typing" and any other type are
                        // ignored.
                        when (update.type) {
                            "new_message" -> {
                                val msg = update.message ?: continue
                                // The id check drops a message that is already in the list, and
                                // only new messages advance afterId. For example, afterId 7 and an
                                // update with id 9 appends the message and moves afterId to 9.
                                if (messages.none { it.id == msg.id }) {
                                    messages = messages + msg
                                    afterId = maxOf(afterId, msg.id)
                                }
                            }
                            "typing" -> {}
                        }
                    }
                    // The reported state can move afterId past ids never delivered here. With
                    // afterId 9 and lastMessageId 12, the next request asks for messages after 12.
                    r.state?.let { afterId = maxOf(afterId, it.lastMessageId) }
                }.onFailure {
                    // A failed request pauses five seconds, so a server that is down is not hammered.
                    delay(5000)
                }
            } catch (e: Exception) {
                // Cancelling the effect also surfaces here as an exception. The delay then throws
                // again, so the loop still ends when the group or topic changes or the screen goes
                // away.
                delay(5000)
            }
        }
    }

    // Scroll to bottom when messages change
    val listState = rememberLazyListState()
    // Keyed on the count, so it fires when messages are appended or the list is replaced by one of
    // a different length. For example, ten messages scroll to index 9. An empty list skips
    // scrolling.
    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()) {
            listState.animateScrollToItem(messages.size - 1)
        }
    }

    // Load groups on start
    LaunchedEffect(Unit) {
        // Runs once, when the screen enters composition, because Unit never changes.
        loadGroups()
    }

    // Dismissing or cancelling hides the dialog but keeps the typed fields for the next time it
    // opens.
    if (showCreateDialog) {
        AlertDialog(
            onDismissRequest = { showCreateDialog = false },
            confirmButton = {
                TextButton(
                    onClick = { createGroup() },
                    enabled = newGroupName.isNotBlank()
                ) {
                    Text("Create", color = c.fg)
                }
            },
            dismissButton = {
                TextButton(onClick = { showCreateDialog = false }) {
                    Text("Cancel", color = c.muted)
                }
            },
            title = { Text("Create Group", color = c.fg, fontWeight = FontWeight.Bold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    OutlinedTextField(
                        value = newGroupName,
                        onValueChange = { newGroupName = it },
                        label = { Text("Group name") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = c.fg,
                            unfocusedTextColor = c.fg,
                            cursorColor = c.fg,
                            focusedBorderColor = c.fg,
                            unfocusedBorderColor = c.subtle,
                            focusedLabelColor = c.muted,
                            unfocusedLabelColor = c.subtle
                        )
                    )
                    OutlinedTextField(
                        value = newGroupDescription,
                        onValueChange = { newGroupDescription = it },
                        label = { Text("Description (optional)") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = c.fg,
                            unfocusedTextColor = c.fg,
                            cursorColor = c.fg,
                            focusedBorderColor = c.fg,
                            unfocusedBorderColor = c.subtle,
                            focusedLabelColor = c.muted,
                            unfocusedLabelColor = c.subtle
                        )
                    )
                }
            },
            containerColor = c.surface,
            titleContentColor = c.fg,
        )
    }

    // The title, back action and actions follow the same selection state as the body. The chat
    // shows the group name and topic id, and the other two levels show "Groups".
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    if (selectedTopic != null && selectedGroup != null) {
                        Column {
                            Text(
                                selectedGroup?.name ?: "Group",
                                color = c.fg,
                                fontWeight = FontWeight.Bold,
                                fontSize = 16.sp
                            )
                            Text(
                                "# ${selectedTopic?.id ?: DEFAULT_TOPIC}",
                                color = c.muted,
                                fontSize = 12.sp
                            )
                        }
                    } else {
                        Text("Groups", color = c.fg, fontWeight = FontWeight.Bold)
                    }
                },
                navigationIcon = {
                    IconButton(onClick = {
                        if (selectedTopic != null && selectedGroup != null) {
                            // From the chat, back returns to the topic list. topics are kept so
                            // the list is drawn without a new request, and messages are cleared so
                            // the next topic starts empty.
                            selectedTopic = null
                            messages = emptyList()
                        } else if (selectedGroup != null) {
                            // From the topic list, back clears the whole selection and returns to
                            // the group list.
                            selectedGroup = null
                            selectedTopic = null
                            topics = emptyList()
                            messages = emptyList()
                        } else {
                            onBack()
                        }
                    }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = c.fg)
                    }
                },
                actions = {
                    if (selectedGroup == null) {
                        // Refresh and Create appear only on the group list. Refresh shows the
                        // spinner until loadGroups clears it.
                        IconButton(onClick = {
                            isLoading = true
                            loadGroups()
                        }) {
                            Icon(Icons.Default.Refresh, "Refresh", tint = c.fg)
                        }
                        IconButton(onClick = { showCreateDialog = true }) {
                            Icon(Icons.Default.Add, "Create group", tint = c.fg)
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = c.bg, titleContentColor = c.fg)
            )
        }
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding).background(c.bg)) {
            // Order matters here. The spinner wins over every view, and the chat branch must come
            // before the topic-list branch because both need a selected group.
            when {
                isLoading -> {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = c.fg)
                    }
                }

                // ── Group Chat ─────────────────────────
                selectedTopic != null && selectedGroup != null -> {
                    Column(modifier = Modifier.fillMaxSize()) {
                        LazyColumn(
                            modifier = Modifier.weight(1f).fillMaxWidth(),
                            state = listState,
                            contentPadding = PaddingValues(12.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            // Bubbles appear in the order entries were added to messages. New ones
                            // from the poll go at the bottom, where the scroll effect follows
                            // them.
                            items(messages) { msg ->
                                GroupMessageBubble(msg, isDarkTheme)
                            }
                        }

                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            color = c.surface,
                            tonalElevation = 0.dp
                        ) {
                            Row(
                                modifier = Modifier.padding(8.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                OutlinedTextField(
                                    value = messageText,
                                    onValueChange = { messageText = it },
                                    modifier = Modifier.weight(1f),
                                    colors = OutlinedTextFieldDefaults.colors(
                                        focusedTextColor = c.fg,
                                        unfocusedTextColor = c.fg,
                                        focusedBorderColor = c.fg,
                                        unfocusedBorderColor = c.subtle
                                    )
                                )
                                // sendMessage returns early for blank text, so the button stays
                                // enabled for an empty field but does nothing.
                                IconButton(onClick = { sendMessage() }, enabled = !isSending) {
                                    Icon(Icons.AutoMirrored.Filled.Send, "Send", tint = c.fg)
                                }
                            }
                        }
                    }
                }

                // ── Topics List ────────────────────────
                selectedGroup != null -> {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(12.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        items(topics) { topic ->
                            Card(
                                modifier = Modifier.fillMaxWidth().clickable {
                                    // Reloads the group's detail with the tapped topic. The chat
                                    // opens only when the response arrives and sets selectedTopic.
                                    loadGroupDetail(selectedGroup!!.id, topic.id)
                                },
                                shape = RoundedCornerShape(10.dp),
                                colors = CardDefaults.cardColors(containerColor = c.surface),
                                border = BorderStroke(1.dp, c.subtle),
                                elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
                            ) {
                                Row(
                                    modifier = Modifier.padding(10.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                                ) {
                                    Icon(
                                        Icons.Default.Tag, null,
                                        modifier = Modifier.size(20.dp),
                                        tint = c.muted
                                    )
                                    Column(modifier = Modifier.weight(1f)) {
                                        Text(topic.id, color = c.fg, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                                        if (topic.description.isNotBlank()) {
                                            Text(topic.description, color = c.muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // ── Groups List ────────────────────────
                else -> {
                    // The empty state is shown when the server has no groups, and also when the
                    // first load failed or no server is configured.
                    if (groups.isEmpty()) {
                        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Icon(Icons.Default.Groups, null, modifier = Modifier.size(48.dp), tint = c.subtle)
                                Spacer(modifier = Modifier.height(12.dp))
                                Text("No groups yet.", color = c.muted, fontSize = 16.sp)
                                Spacer(modifier = Modifier.height(8.dp))
                                Text("Tap + to create one.", color = c.subtle, fontSize = 14.sp)
                            }
                        }
                    } else {
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(12.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            items(groups) { group ->
                                Card(
                                    modifier = Modifier.fillMaxWidth().clickable {
                                        // Clearing topics and messages first keeps the previous
                                        // group's data off screen while the detail loads. Until
                                        // the detail arrives, the topic list is drawn empty.
                                        selectedGroup = group
                                        topics = emptyList()
                                        messages = emptyList()
                                        loadGroupDetail(group.id)
                                    },
                                    shape = RoundedCornerShape(10.dp),
                                    colors = CardDefaults.cardColors(containerColor = c.surface),
                                    border = BorderStroke(1.dp, c.subtle),
                                    elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
                                ) {
                                    Column(modifier = Modifier.padding(10.dp)) {
                                        Text(group.name, color = c.fg, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                        if (group.description.isNotBlank()) {
                                            Text(group.description, color = c.muted, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                                        }
                                        if (group.members.isNotEmpty()) {
                                            Spacer(modifier = Modifier.height(6.dp))
                                            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                                // At most five members are named, each in green when
                                                // its status is "ready". With eight members the row
                                                // shows five names and "+3".
                                                for (m in group.members.take(5)) {
                                                    Text("@${m.agentId}", color = if (m.status == "ready") green else c.muted, fontSize = 11.sp)
                                                }
                                                if (group.members.size > 5) {
                                                    Text("+${group.members.size - 5}", color = c.muted, fontSize = 11.sp)
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one message. Messages whose authorType is "operator" sit at the right in a green-tinted
 * bubble with no author name and carry a delivery tick. All others sit at the left under the
 * author's name.
 */
@Composable
private fun GroupMessageBubble(msg: GroupMessage, isDarkTheme: Boolean) {
    val c = subColors(isDarkTheme)
    val isOperator = msg.authorType == "operator"
    val bubbleColor = if (isOperator) green.copy(alpha = 0.15f) else c.surface
    val alignment = if (isOperator) Alignment.End else Alignment.Start

    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = if (isOperator) Alignment.End else Alignment.Start
    ) {
        // Bubbles are capped at 280dp wide. The small 4dp corner is the bottom corner on the
        // sender's side: bottom end for operator messages and bottom start for others.
        Surface(
            modifier = Modifier.widthIn(max = 280.dp),
            shape = RoundedCornerShape(
                topStart = 12.dp,
                topEnd = 12.dp,
                bottomStart = if (isOperator) 12.dp else 4.dp,
                bottomEnd = if (isOperator) 4.dp else 12.dp
            ),
            color = bubbleColor
        ) {
            Column(modifier = Modifier.padding(10.dp)) {
                if (!isOperator) {
                    Text(msg.authorName, color = c.fg, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(modifier = Modifier.height(2.dp))
                }
                Text(msg.text, color = if (isOperator) green else c.fg, fontSize = 14.sp)
                Spacer(modifier = Modifier.height(2.dp))
                Row(
                    horizontalArrangement = Arrangement.End,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(
                        formatGroupTime(msg.createdAt),
                        color = if (isOperator) green.copy(alpha = 0.6f) else c.subtle,
                        fontSize = 10.sp
                    )
                    if (isOperator) {
                        Spacer(modifier = Modifier.width(4.dp))
                        // Double check once delivered or read, brighter once read
                        Icon(
                            if (msg.status == "read" || msg.status == "delivered") Icons.Default.DoneAll else Icons.Default.Done,
                            null,
                            modifier = Modifier.size(14.dp),
                            tint = green.copy(alpha = if (msg.status == "read") 0.8f else 0.4f)
                        )
                    }
                }
            }
        }
    }
}

/**
 * Turns a Unix time in seconds into a short age label, measured against the device clock. 0 means
 * no time and gives an empty string.
 */
private fun formatGroupTime(unixSeconds: Long): String {
    if (unixSeconds == 0L) return ""
    // Seconds become milliseconds for Date. For example, a time 90 seconds ago gives a diff of
    // 90000 and the label "1m", and 7200 seconds ago gives "2h".
    val d = Date(1000 * unixSeconds)
    val now = Date()
    val diff = now.time - d.time
    return when {
        // A time in the future makes diff negative, so it also shows "now".
        diff < 60_000L -> "now"
        diff < 3_600_000L -> "${diff / 60_000}m"
        diff < 86_400_000L -> "${diff / 3_600_000}h"
        else -> {
            // At a day or more, the label is day/month in the device's time zone. Calendar.MONTH
            // counts from 0, hence the +1, so 5 March shows "5/3".
            val cal = Calendar.getInstance()
            cal.time = d
            "${cal.get(Calendar.DAY_OF_MONTH)}/${cal.get(Calendar.MONTH) + 1}"
        }
    }
}
