package com.melbetor.angels.feature

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melbetor.angels.StubServer
import com.melbetor.angels.data.AgentRepository
import com.melbetor.angels.data.ServerConfig
import com.melbetor.angels.data.Settings
import com.melbetor.angels.feature.workspace.WorkspaceView
import java.io.ByteArrayInputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** J43 against the stand-in, which seeds docs/welcome.md, notes.txt and photos/sunrise.png. */
@RunWith(AndroidJUnit4::class)
class WorkspaceViewTest {
    @get:Rule val rule = createComposeRule()
    private val server = StubServer.start()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @After fun stop() = server.stop()

    private fun awaitText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun browseUploadIntoAFolderMakeAFolderAndDelete() {
        Settings(app).servers = listOf(ServerConfig("local", server.url, StubServer.KEY))
        val picked = Uri.parse("content://picked/todo.txt")
        shadowOf(app.contentResolver).registerInputStream(picked, ByteArrayInputStream("Call the bank\n".toByteArray()))
        val owner = object : ActivityResultRegistryOwner {
            override val activityResultRegistry = object : ActivityResultRegistry() {
                override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                    dispatchResult(requestCode, Activity.RESULT_OK, Intent().setData(picked))
                }
            }
        }
        rule.setContent { CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner) { WorkspaceView(onBack = {}) } }
        awaitText("notes.txt")
        rule.onNodeWithText("docs").performClick()
        awaitText("welcome.md")

        rule.onNodeWithContentDescription("Upload").performClick()
        awaitText("todo.txt")
        val uploaded = runBlocking { AgentRepository(server.url, StubServer.KEY).listWorkspace("docs") }.getOrThrow()
        assertEquals("text/plain", uploaded.items.single { it.name == "todo.txt" }.mimeType)

        rule.onNodeWithContentDescription("New Folder").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("drafts")
        rule.onNodeWithText("Create").performClick()
        awaitText("drafts")

        rule.onNodeWithText("root").performClick()
        awaitText("photos")
        rule.onNodeWithText("photos").performClick()
        awaitText("sunrise.png")
        rule.onNodeWithContentDescription("Delete").performClick()
        rule.onNodeWithText("Delete").performClick()
        awaitText("Empty folder")
    }

    @Test fun withNoServerTheErrorAndRetryShow() {
        Settings(app).servers = emptyList()
        rule.setContent { WorkspaceView(onBack = {}) }
        awaitText("No servers configured")
        rule.onNodeWithText("Retry").assertExists()
    }
}
