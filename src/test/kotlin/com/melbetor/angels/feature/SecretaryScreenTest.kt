package com.melbetor.angels.feature

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melbetor.angels.StubServer
import com.melbetor.angels.data.AgentRepository
import com.melbetor.angels.data.ServerConfig
import com.melbetor.angels.data.Settings
import com.melbetor.angels.OpenMessengerChat
import com.melbetor.angels.feature.messenger.MessengerScreen
import com.melbetor.angels.feature.secretary.SecretaryScreen
import com.melbetor.angels.viewmodel.MessengerViewModel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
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

    init {
        Settings(app).servers = listOf(ServerConfig("local", server.url, StubServer.KEY))
    }

    @After fun stop() = server.stop()

    private fun show(onSendMessage: (String) -> Unit = {}) {
        rule.setContent { SecretaryScreen(false, {}, {}, {}, onSendMessage, {}, {}, {}, {}) }
        rule.awaitText("Hi! Can you confirm tomorrow's meeting at 10?")
    }

    @Test fun aProposedReplyIsSteeredEditedAndSent() { // J48
        show()
        rule.onNodeWithText("1").assertExists() // the pending count on the tab
        rule.onNodeWithText("Steer").performClick()
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("say room 4")
        rule.onNodeWithText("Rewrite the reply").performClick()
        rule.awaitText("See you then (say room 4)")
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("Confirmed, room 4 at 10.")
        rule.onNodeWithText("Send").performClick()
        rule.awaitText("No replies waiting for you")
        val repository = AgentRepository(server.url, StubServer.KEY)
        val sent = runBlocking { repository.getMessengerMessages("chat1").getOrThrow().messages.last() }
        assertEquals("Confirmed, room 4 at 10.", sent.text)
    }

    @Test fun aReplyIsDiscarded() { // J48
        show()
        rule.onNodeWithText("Discard").performClick()
        rule.awaitText("No replies waiting for you")
    }

    @Test fun openChatShowsTheChatInMessenger() { // J48
        val viewModel = MessengerViewModel(app)
        viewModel.startPolling()
        val tab = mutableStateOf("secretary")
        rule.setContent {
            if (tab.value == "secretary") {
                SecretaryScreen(false, {}, {}, {}, OpenMessengerChat(viewModel, tab), {}, {}, {}, {})
            } else {
                MessengerScreen(viewModel, false, {}, {}, {}, {}, {}, {}, {})
            }
        }
        rule.awaitText("Hi! Can you confirm tomorrow's meeting at 10?")
        rule.awaitUntil { viewModel.chats.value.isNotEmpty() }
        rule.onNodeWithText("Open chat").performClick()
        rule.awaitText("Message Maria Souza") // the composer of the open chat
        rule.awaitText("See you next week!")
        viewModel.stopPolling()
    }
}
