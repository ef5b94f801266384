/*
 * Lists an agent's cron jobs as cards and sends every action to the view model. Pause/Resume goes
 * to controlCron, a confirmed delete goes to deleteCron, and new jobs go through CreateCronForm.
 * Two local states drive the overlays: showCreate for the form, and deleteTarget, a job id where
 * an empty string means no dialog. The job list itself is not stored here and is read from data on
 * every composition.
 */
package com.melbetor.angels.ui.screen.subscreens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbetor.angels.data.CronsResponse
import com.melbetor.angels.ui.screen.ConfirmationDialog
import com.melbetor.angels.ui.screen.SubScreen
import com.melbetor.angels.ui.screen.TopBar
import com.melbetor.angels.ui.screen.subColors
import com.melbetor.angels.viewmodel.AgentViewModel

/**
 * The agent's cron jobs. "+ New" opens CreateCronForm; Delete asks first; Pause/Resume goes
 * through controlCron. Each action reloads the list through the view model.
 */
@Composable
fun CronsView(name: String, data: CronsResponse?, viewModel: AgentViewModel, isDarkTheme: Boolean = false, onBack: () -> Unit) {
    val c = subColors(isDarkTheme)
    // A null response shows the same empty state as a response with no jobs.
    val jobs = data?.crons ?: emptyList()
    val showCreate = remember { mutableStateOf(false) }
    // CronJobCardContent receives this state, so a delete there has to write a non-empty id for
    // the dialog below to open.
    val deleteTarget = remember { mutableStateOf("") }
    Scaffold(topBar = {
        TopBar("Crons — $name", isDarkTheme, onBack) {
            TextButton(onClick = { showCreate.value = true }) { Text("+ New", color = c.accent, fontWeight = FontWeight.Bold) }
        }
    }) { p ->
        SubScreen(isDarkTheme) {
            LazyColumn(Modifier.fillMaxSize().padding(p).padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The empty message is an extra item. With no jobs, the items call below adds zero
                // rows.
                if (jobs.isEmpty()) item { Text("No cron jobs yet.", color = c.muted, fontSize = 13.sp) }
                // Keys come from each job through CronJobKeyAt, so a row keeps its item state when
                // the list changes order. LazyColumn throws if two rows share a key.
                items(count = jobs.size, key = CronJobKeyAt(CronJobIdKey, jobs), contentType = CronJobNoContentType) { index ->
                    val job = jobs[index]
                    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(6.dp), colors = CardDefaults.cardColors(containerColor = c.surface)) {
                        CronJobCardContent(job, c, deleteTarget)
                        TextButton(
                            onClick = { viewModel.controlCron(name, job.id ?: "", if (job.enabled == true) "pause" else "resume") },
                            modifier = Modifier.padding(start = 4.dp),
                        ) { Text(if (job.enabled == true) "Pause" else "Resume", fontSize = 11.sp) }
                    }
                }
            }
        }
    }
    // The form closes itself through this lambda, which clears showCreate.
    if (showCreate.value) CreateCronForm(name, viewModel, { showCreate.value = false }, isDarkTheme)
    if (deleteTarget.value.isNotEmpty()) {
        ConfirmationDialog(
            "Delete cron job", "Delete this cron job from $name?",
            onConfirm = { viewModel.deleteCron(name, deleteTarget.value); deleteTarget.value = "" },
            onDismiss = { deleteTarget.value = "" },
            isDarkTheme = isDarkTheme,
        )
    }
}
