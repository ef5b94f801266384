/*
 * Shows an agent's task queue as cards in a LazyColumn, with enqueue and cancel. The top bar
 * button sets showEnqueue, which composes EnqueueTaskForm after the Scaffold, and the form's
 * dismiss callback clears the flag. Each card shows the task's id, type, status, creation time and
 * a payload preview, with a Cancel button that calls cancelTask for that id.
 */
package com.melbetor.angels.ui.screen.subscreens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbetor.angels.data.QueueResponse
import com.melbetor.angels.ui.screen.SubScreen
import com.melbetor.angels.ui.screen.TopBar
import com.melbetor.angels.ui.screen.subColors
import com.melbetor.angels.viewmodel.AgentViewModel

/** The agent's task queue: "+ Enqueue" opens EnqueueTaskForm, Cancel removes a task. */
@Composable
fun QueueView(name: String, data: QueueResponse?, viewModel: AgentViewModel, isDarkTheme: Boolean = false, onBack: () -> Unit) {
    val c = subColors(isDarkTheme)
    // Null data is treated as an empty queue.
    val tasks = data?.tasks ?: emptyList()
    val showEnqueue = remember { mutableStateOf(false) }
    Scaffold(topBar = {
        TopBar("Queue — $name", isDarkTheme, onBack) {
            TextButton(onClick = { showEnqueue.value = true }) { Text("+ Enqueue", color = c.accent, fontWeight = FontWeight.Bold) }
        }
    }) { p ->
        SubScreen(isDarkTheme) {
            LazyColumn(Modifier.fillMaxSize().padding(p).padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The empty-queue message is added as a single item before the task items, of
                // which there are none in this case.
                if (tasks.isEmpty()) item { Text("The queue is empty.", color = c.muted, fontSize = 13.sp) }
                // Task ids are the item keys, so they must be unique within the list; LazyColumn
                // throws when two items share a key.
                items(tasks, key = { it.id }) { task ->
                    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(6.dp), colors = CardDefaults.cardColors(containerColor = c.surface)) {
                        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text("#${task.id} ${task.type}", color = c.fg, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                Text("${task.status} · ${task.createdAt}", color = c.muted, fontSize = 11.sp)
                                // Long payloads are cut after two lines and end with an ellipsis.
                                Text(task.payload, color = c.muted, fontSize = 11.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                            }
                            // Cancel asks for no confirmation and does not remove the card itself;
                            // the card goes only when new data without the task arrives.
                            TextButton(onClick = { viewModel.cancelTask(name, task.id) }) { Text("Cancel", fontSize = 11.sp) }
                        }
                    }
                }
            }
        }
    }
    // Composed outside the Scaffold and only while the flag is set; the lambda is how the form
    // closes itself.
    if (showEnqueue.value) EnqueueTaskForm(name, viewModel, { showEnqueue.value = false }, isDarkTheme)
}
