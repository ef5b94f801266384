/*
 * Checks that discarding the one pending reply on SecretaryScreen leaves the empty-state text. The
 * server list is written in init, so it is in place before any test composes the screen. The rule
 * runs its effects on a StandardTestDispatcher, and the shared awaitText waits for each expected
 * text.
 */
package com.melbetor.angels.feature

import android.app.Application
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melbetor.angels.StubServer
import com.melbetor.angels.awaitText
import com.melbetor.angels.data.ServerConfig
import com.melbetor.angels.data.Settings
import com.melbetor.angels.feature.secretary.SecretaryScreen
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The Secretary tab against the stand-in, which seeds one pending reply to Maria Souza's question. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w320dp-h1600dp") // tall; wider screens keep a dialog with a text field from getting idle under Robolectric
class SecretaryScreenTest {
    // Effects resumed by network threads queue on the test clock instead of running on those threads.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createComposeRule(StandardTestDispatcher())
    private val server = StubServer.start()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * init runs after the property initializers above, so the server has already started and its
     * url is known.
     */
    init {
        Settings(app).servers = listOf(ServerConfig("local", server.url, StubServer.KEY))
    }

    @After fun stop() = server.stop()

    private fun show(onOpenChat: (String) -> Unit = {}) {
        // onOpenChat is passed through so a test can observe a request to open a chat. The boolean
        // is false and the other callbacks are empty.
        rule.setContent { SecretaryScreen(false, {}, {}, {}, onOpenChat, {}, {}, {}, {}) }
        // Waiting for the seeded question ensures the pending reply has loaded before Discard is
        // clicked.
        rule.awaitText("Hi! Can you confirm tomorrow's meeting at 10?")
    }

    @Test fun aReplyIsDiscarded() { // J48
        show()
        rule.onNodeWithText("Discard").performClick()
        // Only one reply is pending, so discarding it must leave the list empty.
        rule.awaitText("No replies waiting for you")
    }
}
