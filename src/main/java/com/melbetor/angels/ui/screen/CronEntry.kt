package com.melbetor.angels.ui.screen

import com.melbetor.angels.data.CronJob

/** A cron job together with the agent and server it belongs to. */
data class CronEntry(val agentName: String, val serverName: String, val job: CronJob)
