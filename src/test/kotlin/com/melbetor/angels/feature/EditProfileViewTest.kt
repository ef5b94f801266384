/*
 * Checks that EditProfileView reports a failed save, and not a success, when the server refuses to
 * save an agent it does not know. The server list is written before the view model is created, and
 * the screen is composed for the agent "ghost". The test waits for the form, scrolls to Save
 * Changes and clicks it. It then waits for the error and confirms that the success text never
 * appears.
 */
package com.melbetor.angels.feature

import android.app.Application
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melbetor.angels.StubServer
import com.melbetor.angels.data.ServerConfig
import com.melbetor.angels.data.Settings
import com.melbetor.angels.feature.profile.EditProfileView
import com.melbetor.angels.viewmodel.AgentViewModel
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** J34 against the stand-in, which knows no agent "ghost". */
@RunWith(AndroidJUnit4::class)
class EditProfileViewTest {
    @get:Rule val rule = createComposeRule()
    private val server = StubServer.start()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The server list is written before AgentViewModel is created, so any read the view model
     * makes of Settings finds the StubServer as the only server.
     */
    private val viewModel = run {
        Settings(app).servers = listOf(ServerConfig("local", server.url, StubServer.KEY))
        AgentViewModel(app)
    }

    @After fun stop() = server.stop()

    private fun show(agent: String) = rule.setContent { EditProfileView(agent, viewModel, onBack = {}) }

    /**
     * Waits up to 10 s for at least one node whose text matches exactly, and throws if none
     * appears in time.
     */
    private fun awaitText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun savedIsNotShownWhenTheServerRefuses() {
        show("ghost")
        awaitText("Save Changes")
        // The button may sit below the visible area, so it is scrolled into view before the click.
        rule.onNodeWithText("Save Changes").performScrollTo().performClick()
        awaitText("Not saved: Agent 'ghost' not found")
        // This is checked only after the error has appeared, so a success message shown alongside
        // the error would still fail the test.
        rule.onNodeWithText("✅ Profile saved").assertDoesNotExist()
    }
}
