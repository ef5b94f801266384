package com.melbetor.angels.ui.screen.subscreens

import androidx.compose.runtime.MutableState
import com.melbetor.angels.data.CronJob

/**
 * A job with no id sets the delete target to the empty string.
 */
internal class CronDeleteClick(
    private val job: CronJob,
    private val state: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Marks this job as the pending delete target.
        state.value = job.id ?: ""
    }
}
