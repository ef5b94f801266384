/*
 * Tests the home screen's agent list and inbox against two stub servers: the inherited one and a
 * second one started here. Each test first edits server data directly through AgentRepository. It
 * then writes both servers into Settings and launches the app, so the screen loads the edited
 * data. The tests cover the server chip filter, an inbox reply whose output lives on server1, and
 * SendReplyAction called directly while an output is still loading.
 */
package com.melbetor.angels.ui.home

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.melbetor.angels.AppTest
import com.melbetor.angels.StubServer
import com.melbetor.angels.data.AgentRepository
import com.melbetor.angels.data.CreateAgentRequest
import com.melbetor.angels.data.ServerConfig
import com.melbetor.angels.data.Settings
import com.melbetor.angels.ui.screen.InboxEntry
import com.melbetor.angels.ui.screen.InboxReplyMessage
import com.melbetor.angels.ui.screen.SendReplyAction
import com.melbetor.angels.ui.screen.inboxKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** The agents and inbox home views over two stand-ins, server0 and server1 (each seeded with atlas and nova). */
@Config(qualifiers = "w400dp-h1000dp")
class AgentListScreenTest : AppTest() {
    private val second = StubServer.start()

    @After fun stopSecond() = second.stop()

    private fun startOnBoth() {
        // mapIndexed gives the ids "s0" and "s1" and the labels "server0" and "server1", which are
        // the texts the tests click.
        Settings(context).servers = listOf(server, second).mapIndexed { i, s -> ServerConfig("s$i", s.url, StubServer.KEY, "server$i") }
        launch(paired = false)
    }

    @Test fun serverChipsFilterAndSameNamesListOnce() {
        // Replacing nova with vega on the second server leaves atlas on both servers, nova only on
        // server0 and vega only on server1.
        runBlocking { AgentRepository(second.url, StubServer.KEY).run { deleteAgent("nova"); createAgent(CreateAgentRequest("vega", "base", "en")) } }
        startOnBoth()
        awaitText("vega")
        // atlas exists on both servers, yet exactly one node shows it, so duplicate names are
        // merged into one row.
        assertEquals(1, compose.onAllNodes(hasText("atlas")).fetchSemanticsNodes().size)
        click("server0")
        awaitNoText("atlas")
        assertTrue(has("nova"))
        click("server1")
        awaitText("atlas")
        assertTrue(has("vega") && !has("nova"))
    }

    /** An output is fetched from its own server: server0 has no such cron any more. */
    @Test fun inboxExpandsAndReplies() {
        // The Morning briefing entry clicked below can therefore only load its output from
        // server1.
        runBlocking { repo.deleteCron("atlas", "c0ffee01") }
        startOnBoth()
        awaitText("atlas")
        compose.onNode(hasContentDescription("Inbox")).performClick()
        click("Morning briefing")
        awaitText("· atlas_") // the footer of the full output, not in the preview
        click("Reply")
        compose.onNode(hasText("Reply to atlas")).performTextInput("Thanks, move the sync")
        click("Send")
        // Both the echoed user line and the agent's answer must appear, so the reply went through
        // the other server's chat.
        awaitText("You: Thanks, move the sync")
        awaitText("atlas: Atlas here.")
    }

    /** A reply sent while the output still loads carries the preview, not the loading placeholder, as the post. */
    @Test fun replyWhileLoadingSendsThePreview() {
        startOnBoth()
        // The entry carries "The agenda preview" as its preview, while the outputs map below holds
        // only a placeholder for its key.
        val entry = InboxEntry("atlas", "server0", "c0ffee01", "Morning briefing", "f.md", "", "", 0.0, "The agenda preview", false)
        val messages = mutableStateOf<List<InboxReplyMessage>>(emptyList())
        val loading = mutableStateOf(false)
        val outputs = mutableStateMapOf(inboxKey(entry) to "Carregando...")
        // Runs the action at once with the draft "Hi" on an IO scope; nothing here waits for it
        // except the loading flag.
        SendReplyAction(CoroutineScope(Dispatchers.IO), mutableStateOf("Hi"), loading, messages, mutableStateOf(null), Settings(context),
            entry, outputs, mutableStateOf(null))()
        // The loading flag clearing marks the end of the send, after which the posted message is
        // last in messages.
        awaitUntil { !loading.value }
        val reply = messages.value.last().content
        assertTrue(reply.contains("The agenda preview") && !reply.contains("Carregando"))
    }
}
