/*
 * Runs as a foreground service that fetches the agent list from the chosen server every 30
 * seconds. It compares each agent with the previous poll and posts an alert when an agent stops
 * running or its bridge leaves "connected". onCreate sets up two notification channels and raises
 * the shared isRunning flag, and onStartCommand promotes the service to the foreground and starts
 * one poll loop. onDestroy lowers the flag and cancels the scope, which ends the loop. A
 * persistent notification on the silent channel shows the agent counts or the connection problem,
 * while alerts go to a separate high-importance channel.
 */
package com.melbetor.angels

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

import com.melbetor.angels.data.AgentRepository
import com.melbetor.angels.data.ConnectionDiagnostics
import com.melbetor.angels.data.Settings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Background service that polls agent health and fires notifications.
 * Runs as a foreground service with a silent notification.
 */
class MonitorService : Service() {

    companion object {
        const val CHANNEL_ID = "melbetor_angels"
        const val ALERT_CHANNEL_ID = "melbetor_alerts"
        const val NOTIF_AGENT_DOWN = 100
        const val NOTIF_ANGELS = 1
        const val POLL_INTERVAL = 30_000L // 30 seconds

        // Observable state
        private val _isRunning = MutableStateFlow(false)
        /**
         * This read-only view belongs to the companion, so it is shared across the process. It is
         * true from onCreate until onDestroy, and pollLoop reads the same flag to decide whether
         * to keep going.
         */
        val isRunning: StateFlow<Boolean> = _isRunning.asStateFlow()

        fun start(ctx: Context) {
            val intent = Intent(ctx, MonitorService::class.java)
            // A service started this way must call startForeground soon after, which is why
            // onStartCommand does that before anything else.
            ctx.startForegroundService(intent)
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, MonitorService::class.java))
        }
    }

    private var pollJob: Job? = null
    /**
     * SupervisorJob keeps one failed child from cancelling the scope; scope.cancel in onDestroy
     * also cancels pollJob.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Keyed by agent name and kept between polls, so alerts fire only on a change of state, not on
     * every poll while an agent stays down.
     */
    private var previousAgents = mutableMapOf<String, PreviousState>()

    data class PreviousState(val running: Boolean, val bridge: String, val name: String)

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        _isRunning.value = true
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // First, show the silent angels notification (required by Android for foreground service)
        val notification = buildAngelsNotification("Starting angels service...")
        startForeground(NOTIF_ANGELS, notification)

        // onStartCommand runs again on each start() call or sticky restart; this check keeps a
        // single loop alive.
        if (pollJob?.isActive != true) {
            pollJob = scope.launch { pollLoop() }
        }
        // A sticky restart delivers a null intent, which is harmless because the intent is never
        // read.
        return START_STICKY // System restarts if killed
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        _isRunning.value = false
        scope.cancel()
        super.onDestroy()
    }

    private suspend fun pollLoop() {
        while (isActive()) {
            try {
                pollAgents()
            } catch (e: Exception) {
                // Swallow — don't crash service
            }
            // Each cycle takes the fetch time plus about 30.1 s: 100 ms in isActive and 30,000 ms
            // here.
            delay(POLL_INTERVAL)
        }
    }

    // Short pause, then report whether the service is still marked as running
    private suspend fun isActive(): Boolean {
        delay(100)
        return _isRunning.value
    }

    private suspend fun pollAgents() {
        // Settings are re-read on every poll, so switching the active server takes effect on the
        // next cycle without a restart.
        val settings = Settings(this)
        val servers = settings.servers
        // Falls back to the first server when none is marked active; only an empty list shows the
        // message below.
        val activeServer = servers.firstOrNull { it.active } ?: servers.firstOrNull()

        if (activeServer == null) {
            updateAngelsNotification("No Melbetor server configured")
            return
        }

        val baseUrl = activeServer.url
        val apiKey = activeServer.apiKey
        val repo = AgentRepository(baseUrl, apiKey)
        // On success the block below diffs the agents and updates the counts; on failure the later
        // block replaces the status text with a diagnostic title.
        val result = repo.getAgents()

        result.getOrNull()?.let { response ->
            val currentAgents = response.agents.associateBy { it.name }

            // Check for changes
            for (agent in response.agents) {
                val prev = previousAgents[agent.name]

                // An agent seen for the first time is recorded silently, so one that is already
                // down at first sight never raises an alert.
                if (prev != null) {
                    // Was running, now stopped
                    if (prev.running && !agent.running) {
                        fireNotification(
                            "🔴 Agent Down: ${agent.name}",
                            "${agent.name} stopped running (was ${prev.bridge})"
                        )
                    }
                    // Bridge changed from connected to non-connected
                    if (prev.bridge == "connected" && agent.bridge != "connected") {
                        // This check is independent of the one above, so a single agent can raise
                        // both alerts in the same poll.
                        fireNotification(
                            "🔌 Bridge Lost: ${agent.name}",
                            "WhatsApp bridge ${agent.bridge} (was connected)"
                        )
                    }
                }

                // If two agents share a name, the later one in the list overwrites the earlier
                // entry here.
                previousAgents[agent.name] = PreviousState(agent.running, agent.bridge, agent.name)
            }

            // Clean up removed agents
            previousAgents.keys.retainAll(currentAgents.keys)

            // Update the angels notification
            val running = response.agents.count { it.running }
            val total = response.agents.size
            // For example, 5 agents with 3 running gives "Angels: 5 angels · 3 active".
            updateAngelsNotification("Angels: $total angels · $running active")
        }

        result.exceptionOrNull()?.let { error ->
            val issue = ConnectionDiagnostics.from(error, baseUrl)
            // previousAgents is left untouched on failure, so the next successful poll is compared
            // against the last good one.
            updateAngelsNotification(issue.title)
        }
    }

    private fun fireNotification(title: String, text: String) {
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // The request code comes from the current time, so each alert gets its own PendingIntent
        // rather than updating a shared one.
        val pending = PendingIntent.getActivity(
            this, System.currentTimeMillis().toInt(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = Notification.Builder(this, ALERT_CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(pending)
            .setAutoCancel(true)

        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The ID is the time mod 1000 plus 100, which lies in 100–1099 and never equals
        // NOTIF_ANGELS. For example, a time ending in 437 gives 537, so alerts usually stack
        // instead of replacing each other.
        nm.notify(Math.floorMod(System.currentTimeMillis(), 1000L).toInt() + NOTIF_AGENT_DOWN, builder.build())
    }

    private fun updateAngelsNotification(text: String) {
        val notification = buildAngelsNotification(text)
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // This reuses the foreground notification's ID, so the status text changes in place.
        nm.notify(NOTIF_ANGELS, notification)
    }

    private fun buildAngelsNotification(text: String): Notification {
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // The fixed request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every
        // status update.
        val pending = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        return Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("Her Mina")
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(pending)
            .setOngoing(true)
            .build()
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID, "Her Mina",
            NotificationManager.IMPORTANCE_NONE // Silent — no sound, no peek, no badge
        ).apply {
            description = "Background angels service (system required)"
            setShowBadge(false)
            enableVibration(false)
            setSound(null, null)
        }
        // Alerts get their own channel, since the silent one above blocks them.
        val alerts = NotificationChannel(
            ALERT_CHANNEL_ID, "Angel alerts",
            NotificationManager.IMPORTANCE_HIGH
        ).apply { description = "Agent down and bridge lost alerts" }
        // Creating a channel with an existing ID keeps the user's settings for it, so running this
        // on every onCreate is harmless.
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(channel)
        nm.createNotificationChannel(alerts)
    }
}
