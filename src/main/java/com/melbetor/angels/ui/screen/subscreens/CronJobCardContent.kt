/*
 * Renders the body of one scheduled-job card. A text column shows the job's title and schedule,
 * plus its state, task and next run when each is present, and a Delete button sits beside it.
 * Pressing Delete hands the job and the caller's shared MutableState to CronDeleteClick, which
 * writes the job's id, or an empty string, into that state.
 */
package com.melbetor.angels.ui.screen.subscreens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbetor.angels.data.CronJob
import com.melbetor.angels.data.scheduleText
import com.melbetor.angels.ui.screen.SubColors
import com.melbetor.angels.ui.theme.green

@Composable
internal fun ColumnScope.CronJobCardContent(
    job: CronJob,
    colors: SubColors,
    state: MutableState<String>,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the text column all the row width left after the Delete button, so
            // the button stays at the end.
            Column(modifier = Modifier.weight(1f)) {
                // The title falls back from name to id to "?", so a job with neither still gets a
                // label.
                Text(
                    job.name ?: job.id ?: "?",
                    color = colors.fg,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    "Schedule: ${job.scheduleText()}",
                    color = colors.muted,
                    fontSize = 11.sp,
                )
                if (job.state != null) {
                    // The state line is green only when enabled is exactly true; false and null
                    // both use the muted color.
                    Text(
                        "State: ${job.state}",
                        color = if (job.enabled == true) green else colors.muted,
                        fontSize = 11.sp,
                    )
                }
                if (job.prompt != null) {
                    // The prompt is cut to 80 characters first, then clipped to two lines with an
                    // ellipsis, so a 200-character prompt shows at most its first 80.
                    Text(
                        "Task: ${job.prompt.take(80)}",
                        color = colors.muted,
                        fontSize = 11.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                if (job.nextRunAt != null) {
                    Text("Next: ${job.nextRunAt}", color = colors.muted, fontSize = 10.sp)
                }
            }
            TextButton(
                onClick = CronDeleteClick(job, state),
            ) {
                Text("Delete", fontSize = 11.sp)
            }
        }
    }
}
