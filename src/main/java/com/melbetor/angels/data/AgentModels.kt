/*
 * Renders cron schedules as text, falling back through nested JSON fields.
 */
package com.melbetor.angels.data

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** Prefers the display text, then the raw schedule, then "?". */
fun CronJob.scheduleText(): String =
    scheduleDisplay ?: schedule?.asDisplayString() ?: "?"

/**
 * JsonNull falls through to toString and gives "null"; objects try "display" then "kind", so
 * {"kind":"cron"} gives cron; arrays print as raw JSON.
 */
fun JsonElement.asDisplayString(): String = when (this) {
    is JsonPrimitive -> contentOrNull ?: toString()
    is JsonObject -> this["display"]?.asDisplayString() ?: this["kind"]?.asDisplayString() ?: toString()
    else -> toString()
}
