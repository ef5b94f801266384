/*
 * Checks MonitorService's ongoing count notification and its alert when an agent stops, against
 * the StubServer. The test starts nova through the server's HTTP API and starts the service with
 * Robolectric. It then polls the shadow NotificationManager until the ongoing text shows the
 * expected counts. Next it stops nova and runs the private suspending pollAgents at once through
 * reflection, instead of waiting for the next scheduled poll. Finally it reads the alert-channel
 * titles and the updated ongoing text.
 */
package com.melbetor.angels.service

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melbetor.angels.MonitorService
import com.melbetor.angels.StubServer
import com.melbetor.angels.data.ServerConfig
import com.melbetor.angels.data.Settings
import java.net.HttpURLConnection
import java.net.URL
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class MonitorServiceTest {
    private val server = StubServer.start()

    @After fun stop() = server.stop()

    @Test fun postsTheCountsThenAlertsWhenAnAgentStops() { // J15
        val context = ApplicationProvider.getApplicationContext<Context>()
        Settings(context).servers = listOf(ServerConfig("stub", server.url, StubServer.KEY))
        agentAction("nova", "start") // nova has no WhatsApp bridge, so stopping it gives the one alert
        // startCommand passes flags 0 and start id 1, which starts the service's work as a real
        // start request would.
        val controller = Robolectric.buildService(MonitorService::class.java).create().startCommand(0, 1)
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        // Returns null while nothing has been posted under NOTIF_ANGELS, so the loop below keeps
        // waiting.
        fun ongoing() = notifications.getNotification(MonitorService.NOTIF_ANGELS)
            ?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()
        // The text updates asynchronously, so the loop checks every 50 ms for up to 10 s, and the
        // assertion after it reports whatever text was last seen.
        val deadline = System.currentTimeMillis() + 10_000
        while (ongoing() != "Angels: 2 angels · 2 active" && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertEquals("Angels: 2 angels · 2 active", ongoing())

        agentAction("nova", "stop")
        // The next poll comes 30 s later, so it is run here at once.
        val poll = MonitorService::class.java.getDeclaredMethod("pollAgents", Continuation::class.java)
        poll.isAccessible = true
        // The current continuation is handed to pollAgents. If it suspends, runBlocking waits
        // until it resumes; otherwise its return value is used directly.
        runBlocking { suspendCoroutineUninterceptedOrReturn<Any?> { poll.invoke(controller.get(), it) } }

        // Keeps only the notifications posted on the alert channel and reads their titles.
        val alerts = notifications.allNotifications.filter { it.channelId == MonitorService.ALERT_CHANNEL_ID }
            .map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() }
        // Exactly one alert is expected; a second poll reporting the same stop, or an alert for
        // atlas, would fail this.
        assertEquals(listOf("🔴 Agent Down: nova"), alerts)
        assertEquals("Angels: 2 angels · 1 active", ongoing())
        // Destroying the service ends its work before the server is stopped in @After.
        controller.destroy()
    }

    /**
     * Sends a bearer-authorized POST to the agent action path. Reading responseCode sends the
     * request and waits for the reply, whose value is ignored.
     */
    private fun agentAction(name: String, action: String) {
        (URL("${server.url}/api/agents/$name/$action").openConnection() as HttpURLConnection).run {
            requestMethod = "POST"
            setRequestProperty("Authorization", "Bearer ${StubServer.KEY}")
            responseCode
        }
    }
}
