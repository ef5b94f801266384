package com.melbetor.angels.feature

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melbetor.angels.StubServer
import com.melbetor.angels.data.ServerConfig
import com.melbetor.angels.feature.coding.CodingScreen
import com.melbetor.angels.ui.theme.ThemeColor
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The Coding tab against the stand-in, which answers "fix … file.ext" with a permission and "ask" with a question. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w320dp-h1600dp") // tall enough to show every row of the turn
class CodingScreenTest {
    // Effects resumed by network threads queue on the test clock instead of running on those threads.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createComposeRule(StandardTestDispatcher())
    private val server = StubServer.start()

    @After fun stop() = server.stop()

    @Test fun aPromptInAPickedFolderStreamsTheTurnAndItsRequestsAreAnswered() { // J45
        rule.setContent {
            CodingScreen(false, listOf(ServerConfig("local", server.url, StubServer.KEY)), ThemeColor.Default, null, 100, {}, {}, {})
        }
        rule.awaitText("Claude Code")
        rule.onNode(hasSetTextAction()).performTextInput("fix main.kt, then ask me")
        rule.onNodeWithContentDescription("Send").performClick()
        // No folder yet: the picker opens at the server's home folder and the draft is kept.
        rule.awaitText("projects")
        rule.onNodeWithText("projects").performClick()
        rule.awaitText("angels-app")
        rule.onNodeWithText("angels-app").performClick()
        rule.awaitText("/home/angels/projects/angels-app")
        rule.onNodeWithText("Use this folder").performClick()
        rule.onNodeWithContentDescription("Send").performClick()

        rule.awaitText("you asked: fix main.kt, then ask me")
        rule.awaitText("List /home/angels/projects/angels-app · completed")
        rule.onNodeWithText("Allow").performClick()
        rule.awaitText("Write main.kt: done.")
        rule.awaitText("Write main.kt · completed")
        rule.onNodeWithText("Accept").performClick()
        rule.awaitText("You chose to accept.")
        rule.awaitNoText("Which approach")
    }
}
