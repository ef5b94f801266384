/*
 * Tests AgentViewModel under Robolectric against stub servers, with Settings as the state that the
 * test and the view model share. Each test writes the server list, builds the view model, calls
 * its actions, and then polls its state flows. The until helper advances the main looper's clock
 * so that posted main-thread work runs while the test waits. One test checks that a second chat
 * turn keeps the same session id and that the server stores all four messages. The other adds a
 * server, reorders the list and removes a server.
 */
package com.melbetor.angels.viewmodel

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melbetor.angels.StubServer
import com.melbetor.angels.data.AgentRepository
import com.melbetor.angels.data.CreateAgentRequest
import com.melbetor.angels.data.ServerConfig
import com.melbetor.angels.data.Settings
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class AgentViewModelTest {

    private val server = StubServer.start()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val settings = Settings(app)

    @After
    fun stop() = server.stop()

    /** Runs the main looper, 100 ms of its clock at a time, until the condition holds. */
    private fun until(what: String, condition: () -> Boolean) {
        // The limit is measured in wall-clock time: after 15 seconds, check throws
        // IllegalStateException naming what was awaited.
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // The short real sleep gives background threads time to progress between looper steps.
            Thread.sleep(10)
        }
    }

    /** A view model on a phone already paired with the stand-in. */
    private fun paired(): AgentViewModel {
        // Settings is written before the view model is built, so the view model starts with this
        // single server.
        settings.servers = listOf(ServerConfig("one", server.url, StubServer.KEY))
        return AgentViewModel(app)
    }

    private fun AgentViewModel.agent(name: String) = uiState.value.agents.firstOrNull { it.name == name }

    @Test
    fun secondChatTurnStaysInTheSameSession() {
        val viewModel = paired()
        viewModel.sendChatMessage("atlas", "hello")
        // The turn is over once its live steps are cleared, after the "done" event.
        val turnOver = { size: Int -> !viewModel.chatLoading.value && viewModel.chatLiveSteps.value.isEmpty() && viewModel.chatMessages.value.size == size }
        // Two messages are the first user message plus its reply, and the second turn raises the
        // count to 4.
        until("first reply") { turnOver(2) }
        val session = viewModel.chatSessionId.value
        assertNotNull(session)

        // "toast …" makes the stand-in add an app-action marker, which the chat never shows.
        viewModel.sendChatMessage("atlas", "toast and again")
        until("second reply") { turnOver(4) }
        assertEquals(session, viewModel.chatSessionId.value)
        val reply = viewModel.chatMessages.value.last().content
        // The reply is passed as the assertion message, so a failure prints the actual text.
        assertTrue(reply, reply.contains("and again") && !reply.contains("~~"))

        val stored = runBlocking { AgentRepository(server.url, StubServer.KEY).getChatSession("atlas", session!!) }
        // Four stored messages confirm that both turns went into one server-side session.
        assertEquals(4, stored.getOrThrow().session!!.messages.size)
    }

    @Test
    fun addedServerCanBeSelectedAndTheOtherRemoved() {
        val second = StubServer.start()
        try {
            // Adding solo to the second server before pairing makes its agent count differ from
            // the first server's.
            runBlocking { AgentRepository(second.url, StubServer.KEY).createAgent(CreateAgentRequest("solo", "base", "en")) }
            val viewModel = paired()
            viewModel.addServer(second.url, StubServer.KEY)
            // The count of 5 is both servers' agents together; after removal, 3 is the added
            // server's agents alone.
            until("both servers listed") { viewModel.uiState.value.serverCount == 2 && viewModel.uiState.value.total == 5 }

            val added = settings.servers.last()
            viewModel.selectServer(added)
            // Selecting a server moves it to the front of the stored list, ahead of "one".
            assertEquals(listOf(added.id, "one"), settings.servers.map { it.id })

            viewModel.removeServer("one")
            until("only the added server") { viewModel.uiState.value.serverCount == 1 && viewModel.uiState.value.total == 3 }
            assertEquals(listOf(added.id), settings.servers.map { it.id })
            assertNotNull(viewModel.agent("solo"))
        } finally {
            // The finally block stops the second server even when an assertion fails.
            second.stop()
        }
    }
}
