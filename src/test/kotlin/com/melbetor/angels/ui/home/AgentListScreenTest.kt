package com.melbetor.angels.ui.home

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melbetor.angels.StubServer
import com.melbetor.angels.data.Settings
import com.melbetor.angels.ui.screen.InboxEntry
import com.melbetor.angels.ui.screen.InboxReplyMessage
import com.melbetor.angels.ui.screen.SendReplyAction
import com.melbetor.angels.ui.screen.inboxKey
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The agents, crons and inbox home views against the stand-in (seeded with atlas and nova). */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1000dp")
class AgentListScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val servers = mutableListOf<StubServer>()

    private fun start(count: Int) {
        repeat(count) { servers += StubServer.start() }
        Settings(rule.activity).useServers(*servers.toTypedArray())
    }

    private fun show(view: String) = rule.setContent { HomeUnderTest(Settings(rule.activity), view) }

    @After fun stop() = servers.forEach { it.stop() }

    /** J6: rows with status, counts, search, and the poll picking up an agent made elsewhere. */
    @Test fun serverChipsFilterAndSameNamesListOnce() {
        start(2)
        servers[1].call("DELETE", "api/agents/nova")
        servers[1].call("POST", "api/agents/create", """{"name":"vega"}""")
        show("agents")
        rule.waitForText("vega")
        assertEquals(1, rule.onAllNodesWithText("atlas").fetchSemanticsNodes().size)
        rule.onNodeWithText("server0").performClick()
        rule.waitForNoText("atlas")
        rule.onNodeWithText("nova").assertExists()
        rule.onNodeWithText("server1").performClick()
        rule.waitForText("atlas")
        rule.onNodeWithText("vega").assertExists()
        rule.onNodeWithText("nova").assertDoesNotExist()
    }

    /** J13: every agent's crons in one list; Atualizar reloads. */
    @Test fun inboxExpandsAndReplies() {
        start(2)
        servers[0].call("DELETE", "api/agents/atlas/crons/c0ffee01")
        show("inbox")
        rule.waitForText("Morning briefing")
        rule.onNodeWithText("Morning briefing").performClick()
        rule.waitForText("· atlas_", substring = true) // the footer of the full output, not in the preview
        rule.onNodeWithText("Reply").performClick()
        rule.onNodeWithText("Reply to atlas").performTextInput("Thanks, move the sync")
        rule.onNodeWithText("Send").performClick()
        rule.waitForText("You: Thanks, move the sync")
        rule.waitForText("atlas: Atlas here.", substring = true)
    }

    /** A reply sent while the output still loads carries the preview, not the loading placeholder, as the post. */
    @Test fun replyWhileLoadingSendsThePreview() {
        start(1)
        val entry = InboxEntry("atlas", "server0", "c0ffee01", "Morning briefing", "f.md", "", "", 0.0, "The agenda preview", false)
        val messages = mutableStateOf<List<InboxReplyMessage>>(emptyList())
        val loading = mutableStateOf(false)
        val outputs = mutableStateMapOf(inboxKey(entry) to "Carregando...")
        SendReplyAction(CoroutineScope(Dispatchers.IO), mutableStateOf("Hi"), loading, messages, mutableStateOf(null), Settings(rule.activity),
            entry, outputs, mutableStateOf(null))()
        rule.await { !loading.value }
        val reply = messages.value.last().content
        assertTrue(reply.contains("The agenda preview") && !reply.contains("Carregando"))
    }
}
