package com.melbetor.angels.feature

import android.app.Application
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melbetor.angels.StubServer
import com.melbetor.angels.data.ServerConfig
import com.melbetor.angels.data.Settings
import com.melbetor.angels.feature.messenger.MessengerScreen
import com.melbetor.angels.viewmodel.MessengerViewModel
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertTrue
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
    private val server = StubServer.start()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val viewModel = run {
        Settings(app).servers = listOf(ServerConfig("local", server.url, StubServer.KEY))
        MessengerViewModel(app)
    }

    @After fun stop() {
        viewModel.stopPolling()
        server.stop()
    }

    private fun show() {
        viewModel.startPolling() // as the root does while Messenger or Secretary is shown
        rule.setContent { MessengerScreen(viewModel, false, {}, {}, {}, {}, {}, {}, {}) }
        rule.awaitText("Maria Souza")
    }

    private fun addAccount(provider: String) {
        rule.onNodeWithContentDescription("Add account").performClick()
        rule.onNodeWithText(provider).performClick()
        rule.onNodeWithText("Add").performClick()
    }

    @Test fun aWhatsAppAccountIsAddedLinkedByQrAndDeleted() { // J46
        show()
        addAccount("WhatsApp")
        rule.awaitText("Scan with WhatsApp")
        rule.onNodeWithContentDescription("QR code").assertExists()
        rule.awaitText("Linked") // the stand-in links on the fourth pairing poll
        rule.onNodeWithText("Delete").performClick()
        rule.onAllNodesWithText("Delete").onLast().performClick()
        rule.awaitText("Search chats")
        assertTrue(viewModel.accounts.value.none { it.label == "WhatsApp" })
    }

    @Test fun aTelegramAccountLogsInAndIsDisconnectedAndReconnected() { // J46
        show()
        addAccount("Telegram")
        rule.awaitText("Send code")
        rule.onNodeWithText("Phone").performTextInput("+15550199")
        rule.onNodeWithText("Send code").performClick()
        rule.awaitText("Code sent to +15550199")
        rule.onNodeWithText("Code").performTextInput("12345")
        rule.onNodeWithText("Verify").performClick()
        rule.awaitText("Logged in as +15550199")
        rule.onNodeWithText("Disconnect").performClick()
        rule.awaitText("telegram · stopped")
        rule.onNodeWithText("Reconnect").performClick()
        rule.awaitText("telegram · connected")
        rule.onNodeWithText("Disconnect").assertExists()
    }

    @Test fun chatsAreFilteredSearchedOpenedReadAndAnswered() { // J47
        show()
        rule.onNodeWithText("Local · connected").performClick()
        rule.awaitNoText("Maria Souza")
        rule.onNodeWithText("Local · connected").performClick()
        rule.awaitText("Maria Souza")
        rule.onNode(hasSetTextAction()).performTextInput("notes")
        rule.awaitNoText("Maria Souza")
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.awaitText("Maria Souza")

        rule.onNodeWithText("Maria Souza").performClick()
        rule.awaitText("Hi! Can you confirm tomorrow's meeting at 10?")
        rule.onNode(hasText("Today") or hasText("Yesterday")).assertExists() // the question came 15 minutes ago
        rule.onNodeWithText("See you next week!").assertExists() // two days earlier, under its own day
        rule.awaitText("seen") // the secretary holds a reply to the last inbound message
        rule.awaitUntil { viewModel.chats.value.first { it.title == "Maria Souza" }.unreadCount == 0 }

        rule.onNode(hasSetTextAction()).performTextInput("Yes, see you at 10")
        rule.onNodeWithContentDescription("Send").performClick()
        rule.awaitText("Yes, see you at 10")
        rule.awaitUntil { viewModel.messages.value.last().text == "Yes, see you at 10" }
    }

    @Test fun aFailedMessageIsRetriedWithTwoTapsAndALocalChatIsCreated() { // J47
        show()
        rule.onNodeWithText("Notes to self").performClick()
        rule.awaitText("Not sent · tap to retry")
        rule.onNodeWithText("Draft: ask about the invoice").performClick()
        rule.awaitText("Tap again to retry")
        rule.onNodeWithText("Draft: ask about the invoice").performClick()
        rule.awaitNoText("retry")

        rule.onNodeWithContentDescription("Back").performClick()
        rule.awaitText("Search chats")
        rule.onNodeWithContentDescription("New chat").performClick()
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("Groceries")
        rule.onNodeWithText("Create").performClick()
        rule.awaitText("Message Groceries")
    }
}
