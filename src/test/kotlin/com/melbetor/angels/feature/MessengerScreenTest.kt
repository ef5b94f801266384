/*
 * Drives MessengerScreen through adding a Telegram account, logging in with a phone code,
 * disconnecting and reconnecting, all against the StubServer. The server list is written before
 * MessengerViewModel is built, and polling starts before the screen is composed, just as the root
 * does. After each test, polling is stopped before the server. Each step waits through the shared
 * awaitText helper for the text the server's answer should produce.
 */
package com.melbetor.angels.feature

import android.app.Application
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melbetor.angels.StubServer
import com.melbetor.angels.awaitText
import com.melbetor.angels.data.ServerConfig
import com.melbetor.angels.data.Settings
import com.melbetor.angels.feature.messenger.MessengerScreen
import com.melbetor.angels.viewmodel.MessengerViewModel
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * The Messenger tab against the stand-in, which seeds a linked WhatsApp account with the chat
 * "Maria Souza" (one unread message) and a local account whose "Notes to self" holds a failed message.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w320dp-h1600dp") // tall; wider screens keep a dialog with a text field from getting idle under Robolectric
class MessengerScreenTest {
    // Effects resumed by network threads queue on the test clock instead of running on those threads.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createComposeRule(StandardTestDispatcher())
    /**
     * Each test instance starts its own server.
     */
    private val server = StubServer.start()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val viewModel = run {
        Settings(app).servers = listOf(ServerConfig("local", server.url, StubServer.KEY))
        MessengerViewModel(app)
    }

    @After fun stop() {
        // Polling is stopped first, while the server can still answer.
        viewModel.stopPolling()
        server.stop()
    }

    private fun show() {
        viewModel.startPolling() // as the root does while Messenger or Secretary is shown
        // The boolean is passed as false, and the seven lambdas are callbacks this test does not
        // use.
        rule.setContent { MessengerScreen(viewModel, false, {}, {}, {}, {}, {}, {}, {}) }
        // Waiting for the chat that the server seeds means the first poll has loaded before the
        // test interacts with the screen.
        rule.awaitText("Maria Souza")
    }

    private fun addAccount(provider: String) {
        // addAccount opens the add dialog, picks the provider by its label and confirms with Add.
        rule.onNodeWithContentDescription("Add account").performClick()
        rule.onNodeWithText(provider).performClick()
        rule.onNodeWithText("Add").performClick()
    }

    @Test fun aTelegramAccountLogsInAndIsDisconnectedAndReconnected() { // J46
        show()
        addAccount("Telegram")
        // The Send code button shows that the Telegram login form has opened.
        rule.awaitText("Send code")
        rule.onNodeWithText("Phone").performTextInput("+15550199")
        rule.onNodeWithText("Send code").performClick()
        // The confirmation is expected to repeat the phone number that was entered.
        rule.awaitText("Code sent to +15550199")
        rule.onNodeWithText("Code").performTextInput("12345")
        rule.onNodeWithText("Verify").performClick()
        rule.awaitText("Logged in as +15550199")
        rule.onNodeWithText("Disconnect").performClick()
        // The status line has the form "provider · state", so this text shows the account has
        // stopped.
        rule.awaitText("telegram · stopped")
        rule.onNodeWithText("Reconnect").performClick()
        rule.awaitText("telegram · connected")
        // After reconnecting, the Disconnect button returns, which shows the account is live
        // again.
        rule.onNodeWithText("Disconnect").assertExists()
    }
}
