package com.melbetor.angels.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.melbetor.angels.data.AgentRepository
import com.melbetor.angels.data.scheduleText

class AgentViewModel(application: Application) : AndroidViewModel(application) {

    // ── Slash Command Handler ──

    private suspend fun handleSlashCommand(
        repo: AgentRepository,
        name: String,
        msg: String
    ): String {
        // The whole message is lowercased, arguments included, so "/MODEL" and "/model" behave
        // alike and no argument keeps its case.
        val cmd = msg.trim().lowercase()
        // Splitting after trim() never yields a leading empty token, but an empty message still
        // gives [""], so parts[0] always exists and falls through to the unknown-command branch.
        val parts = cmd.split(Regex("\\s+"))
        val command = parts[0]
        val args = parts.drop(1)

        // Every branch returns display text; repository failures are folded into a "❌" message, so
        // this function reports errors as text rather than throwing them.
        return when (command) {
            "/help" -> {
                buildString {
                    appendLine("📋 **Available slash commands**")
                    appendLine()
                    appendLine("`/help` — Show this help")
                    appendLine("`/model` — Show current model & provider")
                    appendLine("`/tools` — Show enabled/disabled toolsets")
                    appendLine("`/persona` — List available personas")
                    appendLine("`/env` — Show environment variables")
                    appendLine("`/crons` — List scheduled cron jobs")
                    appendLine("`/queue` — Show pending queue tasks")
                    appendLine("`/feed` — Show recent feed items")
                    appendLine("`/logs` — Show recent angel logs (last 30 lines)")
                    appendLine("`/soul` — Show current SOUL/personality")
                    appendLine("`/skills` — Show enabled skills")
                    appendLine("`/system` — Show angel system info")
                    appendLine("`/clear` — Clear chat history")
                    appendLine()
                    append("Type `/command` to execute — it runs as an API call, not as an angel prompt.")
                }
            }

            "/model" -> {
                val result = repo.getModel(name)
                result.fold(
                    onSuccess = { m ->
                        buildString {
                            appendLine("🤖 **Model Configuration**")
                            appendLine()
                            appendLine("**Provider:** `${m.provider}`")
                            appendLine("**Model:** `${m.model}`")
                            appendLine("**Reasoning:** `${m.reasoning}`")
                            if (m.baseUrl.isNotBlank()) appendLine("**Base URL:** `${m.baseUrl}`")
                            // Only the last four characters are revealed, e.g. "sk-abc12345" shows
                            // as "****2345"; a key of four characters or fewer is shown whole
                            // after the stars.
                            append("**API Key:** ${if (m.apiKey.isNotBlank()) "`****${m.apiKey.takeLast(4)}`" else "`not set`"}")
                        }
                    },
                    onFailure = { "❌ Failed to fetch model: ${it.message}" }
                )
            }

            "/tools" -> {
                val result = repo.getTools(name)
                result.fold(
                    onSuccess = { t ->
                        buildString {
                            appendLine("🛠️ **Tools Configuration**")
                            appendLine()
                            if (t.disabledToolsets.isEmpty()) {
                                append("All toolsets are enabled.")
                            } else {
                                appendLine("**Disabled toolsets:**")
                                t.disabledToolsets.forEach { ts ->
                                    appendLine("  • `$ts`")
                                }
                            }
                        }
                    },
                    onFailure = { "❌ Failed to fetch tools: ${it.message}" }
                )
            }

            "/persona" -> {
                val result = repo.getPersonas()
                result.fold(
                    onSuccess = { p ->
                        buildString {
                            appendLine("👤 **Available Personas**")
                            if (p.en.isNotEmpty()) {
                                appendLine()
                                appendLine("**English (en):**")
                                p.en.forEach { per ->
                                    val desc = per.description
                                    appendLine("  • **${per.name}** — $desc")
                                }
                            }
                            if (p.pt.isNotEmpty()) {
                                appendLine()
                                appendLine("**Portuguese (pt):**")
                                p.pt.forEach { per ->
                                    appendLine("  • **${per.name}** — ${per.description}")
                                }
                            }
                            // Checked after both sections so the message appears only when neither
                            // language has any personas.
                            if (p.en.isEmpty() && p.pt.isEmpty()) {
                                append("No personas found.")
                            }
                        }
                    },
                    onFailure = { "❌ Failed to fetch personas: ${it.message}" }
                )
            }

            "/env" -> {
                val result = repo.getEnv(name)
                result.fold(
                    onSuccess = { e ->
                        buildString {
                            appendLine("🔧 **Environment Variables**")
                            appendLine()
                            if (e.content.isBlank()) {
                                append("No environment variables set.")
                            } else {
                                // Only the first 30 lines are rendered; the count of the rest is
                                // reported so truncation is visible, e.g. 42 lines gives "… and 12
                                // more lines".
                                val lines = e.content.lines()
                                lines.take(30).forEach { line ->
                                    // Mask values that look like secrets
                                    if (line.contains("=")) {
                                        // The limit of 2 splits only at the first '=', so
                                        // "URL=a=b" gives key "URL" and value "a=b" rather than
                                        // dropping the tail.
                                        val (key, value) = line.split("=", limit = 2)
                                        // The match is a case-insensitive substring test on the
                                        // key alone, so "API_KEY", "db_password" and "MONKEY" are
                                        // all masked, while every other value is shown in full.
                                        val masked = if (key.contains("KEY", ignoreCase = true) ||
                                            key.contains("SECRET", ignoreCase = true) ||
                                            key.contains("TOKEN", ignoreCase = true) ||
                                            key.contains("PASSWORD", ignoreCase = true)
                                        ) "`****`" else "`$value`"
                                        appendLine("  `$key` = $masked")
                                    } else {
                                        appendLine("  $line")
                                    }
                                }
                                if (lines.size > 30) {
                                    appendLine("  … and ${lines.size - 30} more lines")
                                }
                            }
                        }
                    },
                    onFailure = { "❌ Failed to fetch env: ${it.message}" }
                )
            }

            "/feed" -> {
                val result = repo.getFeed(name)
                result.fold(
                    onSuccess = { f ->
                        buildString {
                            appendLine("📡 **Recent Feed Items**")
                            if (f.items.isEmpty()) {
                                appendLine()
                                append("No feed items.")
                            } else {
                                // At most 10 items are listed, in the order the repository returns
                                // them, with a trailing count when more exist.
                                f.items.take(10).forEach { item ->
                                    appendLine()
                                    appendLine("  **${item.title}**")
                                    if (item.from.isNotBlank()) appendLine("  From: ${item.from}")
                                    appendLine("  Channel: `${item.channel}`")
                                    if (item.body.isNotBlank()) {
                                        // Newlines are flattened before cutting so each preview
                                        // stays on one bullet line; the ellipsis is based on the
                                        // original body length.
                                        val preview = item.body.replace("\n", " ").take(100)
                                        appendLine("  $preview${if (item.body.length > 100) "…" else ""}")
                                    }
                                    appendLine("  `[${item.ts}]`")
                                }
                                if (f.items.size > 10) {
                                    appendLine()
                                    appendLine("  … and ${f.items.size - 10} more items")
                                }
                            }
                        }
                    },
                    onFailure = { "❌ Failed to fetch feed: ${it.message}" }
                )
            }

            "/logs" -> {
                // A missing or non-numeric first argument falls back to 30; zero or negative
                // numbers are passed to the repository unchanged.
                val count = args.firstOrNull()?.toIntOrNull() ?: 30
                val result = repo.getLogs(name, count)
                result.fold(
                    onSuccess = { l ->
                        buildString {
                            appendLine("📜 **Angel Logs** (last $count lines)")
                            appendLine()
                            if (l.logs.isBlank()) {
                                append("No logs available.")
                            } else {
                                val allLines = l.logs.lines()
                                // Only the last 40 lines of whatever the repository returns are
                                // shown, whatever count was requested, and each line is cut to 200
                                // chars with a trailing "…".
                                allLines.takeLast(40).forEach { line ->
                                    val trimmed = line.take(200)
                                    appendLine("  $trimmed${if (line.length > 200) "…" else ""}")
                                }
                                if (allLines.size > 40) {
                                    appendLine("  … (${allLines.size - 40} more lines truncated)")
                                }
                            }
                        }
                    },
                    onFailure = { "❌ Failed to fetch logs: ${it.message}" }
                )
            }

            "/soul" -> {
                val result = repo.getSoul(name)
                result.fold(
                    onSuccess = { s ->
                        buildString {
                            appendLine("💭 **Current SOUL / Persona**")
                            appendLine()
                            if (s.content.isBlank()) {
                                append("No SOUL set.")
                            } else {
                                // Show at most the first 2000 chars
                                val preview = s.content.take(2000)
                                // The content is wrapped in a code fence so its own markdown is
                                // not rendered; the truncation note goes inside the fence.
                                append("```\n$preview${if (s.content.length > 2000) "\n… (truncated)" else ""}\n```")
                            }
                        }
                    },
                    onFailure = { "❌ Failed to fetch soul: ${it.message}" }
                )
            }

            "/skills" -> {
                // This uses the same tools endpoint as /tools, so skills are reported as "all
                // except the disabled toolsets" rather than as a separate list.
                val toolsResult = repo.getTools(name)
                toolsResult.fold(
                    onSuccess = { t ->
                        buildString {
                            appendLine("🧠 **Skills / Toolsets**")
                            appendLine()
                            if (t.disabledToolsets.isEmpty()) {
                                append("All skills/toolsets are enabled.")
                            } else {
                                appendLine("**Enabled:** all except:")
                                t.disabledToolsets.forEach { ts ->
                                    appendLine("  ❌ `$ts` (disabled)")
                                }
                            }
                        }
                    },
                    onFailure = { "❌ Failed to fetch skills: ${it.message}" }
                )
            }

            "/system" -> {
                val result = repo.getAgent(name)
                result.fold(
                    onSuccess = { agent ->
                        buildString {
                            appendLine("🖥️ **System Info — ${agent.name}**")
                            appendLine()
                            appendLine("**Status:** `${agent.status}`")
                            appendLine("**Running:** ${if (agent.running) "✅ Yes" else "❌ No"}")
                            appendLine("**Bridge:** `${agent.bridge}`")
                            appendLine("**Port:** `${agent.port}`")
                            appendLine("**WhatsApp:** ${if (agent.whatsapp) "✅ Connected" else "❌ Disconnected"}")
                            if (agent.phone.isNotBlank()) appendLine("**Phone:** `${agent.phone}`")
                            appendLine("**Language:** `${agent.lang}`")
                            appendLine("**Persona:** `${agent.persona}`")
                            if (agent.telegram.isNotBlank()) {
                                appendLine("**Telegram:** `${agent.telegram}`")
                            }
                        }
                    },
                    onFailure = { "❌ Failed to fetch angel info: ${it.message}" }
                )
            }

            "/crons" -> {
                val result = repo.getCrons(name)
                result.fold(
                    onSuccess = { c ->
                        buildString {
                            appendLine("⏰ **Cron Jobs**")
                            if (c.crons.isEmpty()) {
                                appendLine()
                                append("No cron jobs scheduled.")
                            } else {
                                c.crons.forEach { job ->
                                    appendLine()
                                    val jobName = job.name ?: "unnamed"
                                    // An explicit state wins; otherwise the enabled flag maps to
                                    // "active" or "paused", and "unknown" is used only when both
                                    // are null.
                                    val state = job.state
                                        ?: job.enabled?.let { if (it) "active" else "paused" }
                                        ?: "unknown"
                                    appendLine("  **$jobName** ($state)")
                                    appendLine("  Schedule: `${job.scheduleText()}`")
                                    // The next-run line is omitted when the job has no scheduled
                                    // time, rather than printing "null".
                                    if (job.nextRunAt != null) {
                                        appendLine("  Next run: `${job.nextRunAt}`")
                                    }
                                }
                            }
                        }
                    },
                    onFailure = { "❌ Failed to fetch crons: ${it.message}" }
                )
            }

            "/queue" -> {
                val result = repo.getQueue(name)
                result.fold(
                    onSuccess = { q ->
                        buildString {
                            appendLine("📋 **Task Queue**")
                            if (q.tasks.isEmpty()) {
                                appendLine()
                                append("Queue is empty.")
                            } else {
                                q.tasks.forEach { task ->
                                    appendLine()
                                    appendLine("  **#${task.id}** — ${task.type}")
                                    appendLine("  Status: `${task.status}`")
                                    appendLine("  Created: `${task.createdAt}`")
                                    if (task.payload.isNotBlank()) {
                                        // The payload preview is capped at 80 chars and kept
                                        // inside one backtick span.
                                        val preview = task.payload.take(80)
                                        appendLine("  Payload: `$preview${if (task.payload.length > 80) "…" else ""}`")
                                    }
                                }
                            }
                        }
                    },
                    onFailure = { "❌ Failed to fetch queue: ${it.message}" }
                )
            }

            "/clear" -> {
                // This is the only branch that makes no repository call; it resets the local chat
                // instead.
                newChat()
                "🗑️ Chat history cleared."
            }

            else -> "❌ Unknown command: `$command`\n\nType `/help` to see available commands."
        }
    }

}
