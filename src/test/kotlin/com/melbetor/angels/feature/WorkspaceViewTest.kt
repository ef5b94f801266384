/*
 * Checks that WorkspaceView, with no server saved, ends in an error with a Retry action. No
 * StubServer is started, because the screen has no server address to contact.
 */
package com.melbetor.angels.feature

import android.app.Application
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melbetor.angels.data.Settings
import com.melbetor.angels.feature.workspace.WorkspaceView
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** J43's workspace with no server saved. */
@RunWith(AndroidJUnit4::class)
class WorkspaceViewTest {
    @get:Rule val rule = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun awaitText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun withNoServerTheErrorAndRetryShow() {
        // The list is cleared before composing, so the view reads an empty server list whatever
        // earlier writes left in the stored settings.
        Settings(app).servers = emptyList()
        rule.setContent { WorkspaceView(onBack = {}) }
        awaitText("No servers configured")
        // assertExists needs only the node in the tree; it does not check that the node is
        // visible.
        rule.onNodeWithText("Retry").assertExists()
    }
}
