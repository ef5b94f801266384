package com.melbetor.angels.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Every field is nullable: the server leaves out what a job does not have.
 */
@Serializable
data class CronJob(
    val id: String? = null,
    val name: String? = null,
    val prompt: String? = null,
    val state: String? = null,
    val enabled: Boolean? = null,
    val schedule: JsonElement? = null,
    @SerialName("schedule_display") val scheduleDisplay: String? = null,
    @SerialName("next_run_at") val nextRunAt: String? = null,
)
