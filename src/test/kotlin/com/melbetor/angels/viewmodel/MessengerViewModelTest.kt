/*
 * Checks that MessengerViewModel does not report a refused send as sent. The only configured
 * server rejects a message to an unknown chat, so the callback must receive false and feedback
 * must hold the server's error text.
 */
package com.melbetor.angels.viewmodel

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melbetor.angels.StubServer
import com.melbetor.angels.data.ServerConfig
import com.melbetor.angels.data.Settings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class MessengerViewModelTest {

    private val server = StubServer.start()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @After
    fun stop() = server.stop()

    @Test
    fun sendTheServerRefusesIsNotReportedAsSent() {
        Settings(app).servers = listOf(ServerConfig("one", server.url, StubServer.KEY))
        val viewModel = MessengerViewModel(app)
        var sent: Boolean? = null

        viewModel.sendMessage("no-such-chat", "hello") { sent = it }

        val end = System.currentTimeMillis() + 15_000
        // The loop idles the main looper until the callback fires or 15 seconds pass. It does not
        // throw on timeout, so a still-null result fails the assertEquals below.
        while (sent == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertEquals(false, sent)
        assertEquals("Chat not found", viewModel.feedback.value)
    }
}
