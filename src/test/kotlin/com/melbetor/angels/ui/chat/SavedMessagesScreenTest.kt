/*
 * Drives the saved-messages screen in a Compose test against one stub server, configured as the
 * only entry in Settings. Setup writes that server list first and composes the screen after it,
 * then waits for the seeded note, so each test starts from a loaded screen. The failure test stops
 * the server before sending, so the save cannot connect. It then checks that the error is shown
 * and that the typed text stays in the field.
 */
package com.melbetor.angels.ui.chat

import android.app.Application
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melbetor.angels.StubServer
import com.melbetor.angels.data.ServerConfig
import com.melbetor.angels.data.Settings
import com.melbetor.angels.ui.screen.SavedMessagesScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Saved messages against the stand-in server, which seeds one note. */
@RunWith(AndroidJUnit4::class)
class SavedMessagesScreenTest {
    @get:Rule val rule = createComposeRule()
    private val server = StubServer.start()

    @Before fun show() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        Settings(app).servers = listOf(ServerConfig("local", server.url, StubServer.KEY))
        rule.setContent { SavedMessagesScreen(isDark = false, onClose = {}) }
        // Waiting for the seeded note means the first load has finished before any test types.
        awaitText("Remember: passport renewal in March")
    }

    @After fun stop() = server.stop()

    private fun awaitText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun typeAndSend(text: String) {
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.onNode(hasSetTextAction()).performImeAction()
    }

    /**
     * Reads the current contents of the single text field from its semantics, which is the draft
     * the screen still holds.
     */
    private fun draft() = rule.onNode(hasSetTextAction()).fetchSemanticsNode().config[SemanticsProperties.EditableText].text

    @Test fun aFailedSaveShowsTheErrorAndKeepsTheText() {
        // With the server gone the save fails with a connection error instead of being stored.
        server.stop()
        typeAndSend("Buy stamps")
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Failed to connect", substring = true).fetchSemanticsNodes().isNotEmpty() }
        assertEquals("Buy stamps", draft())
    }
}
