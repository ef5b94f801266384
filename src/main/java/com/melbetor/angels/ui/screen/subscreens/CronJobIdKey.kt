/*
 * Keys a job by its id, or the empty string when id is null.
 */
package com.melbetor.angels.ui.screen.subscreens

import com.melbetor.angels.data.CronJob

internal object CronJobIdKey : (CronJob) -> String {
    override fun invoke(job: CronJob): String = job.id ?: ""
}
