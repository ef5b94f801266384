/*
 * Drives GroupChatScreen against the StubServer through four steps: creating a group, opening a
 * group, switching to a topic and sending into it. A second test covers the empty state when no
 * server is saved. show writes the chosen server list into Settings before composing, so the
 * screen reads the list that test picked. awaitText matches substrings and allows 15 s because
 * group data arrives over the network.
 */
package com.melbetor.angels.feature

import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melbetor.angels.StubServer
import com.melbetor.angels.data.ServerConfig
import com.melbetor.angels.data.Settings
import com.melbetor.angels.feature.groups.GroupChatScreen
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** J44 against the stand-in, which seeds the group "Ops room" (topics general and alerts, members atlas and nova). */
@RunWith(AndroidJUnit4::class)
class GroupChatScreenTest {
    @get:Rule val rule = createComposeRule()
    private val server = StubServer.start()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @After fun stop() = server.stop()

    private fun show(configured: Boolean = true) {
        Settings(app).servers = if (configured) listOf(ServerConfig("local", server.url, StubServer.KEY)) else emptyList()
        rule.setContent { GroupChatScreen(onBack = {}) }
    }

    private fun awaitText(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun send(text: String) {
        // onNode expects exactly one editable field on screen and fails if several match.
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.onNodeWithContentDescription("Send").performClick()
    }

    @Test fun aCreatedGroupIsListedAndAChosenTopicOpensThatTopic() {
        show()
        awaitText("Ops room")
        rule.onNodeWithContentDescription("Create group").performClick()
        // Index 0 is the first editable field in the create dialog, which takes the group name.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("Lab")
        rule.onNodeWithText("Create").performClick()
        awaitText("Lab")

        rule.onNodeWithText("Ops room").performClick()
        // Opening the seeded group is expected to show this message from its conversation.
        awaitText("Morning team, any news?")
        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithText("alerts").performClick()
        awaitText("# alerts")
        // Once alerts is chosen, the message seen in the group view must be gone, which shows that
        // the topic really switched.
        rule.onNodeWithText("Morning team, any news?").assertDoesNotExist()
        send("Disk almost full")
        // The echoed reply uses curly quotes, so the text must match them exactly.
        awaitText("You said: “Disk almost full”")
    }

    @Test fun withNoServerTheEmptyListShowsInsteadOfASpinner() {
        show(configured = false)
        // With no server saved, loading must end in the empty text; a spinner that never stops
        // makes the wait time out.
        awaitText("No groups yet.")
    }
}
