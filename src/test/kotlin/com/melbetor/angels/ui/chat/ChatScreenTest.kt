package com.melbetor.angels.ui.chat

import android.app.Activity
import android.app.Application
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melbetor.angels.StubServer
import com.melbetor.angels.data.ChatSessionsResponse
import com.melbetor.angels.data.ServerConfig
import com.melbetor.angels.data.Settings
import com.melbetor.angels.ui.screen.ChatScreen
import com.melbetor.angels.ui.screen.ChatSessionsView
import com.melbetor.angels.viewmodel.AgentViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream

/** The chat with agent "atlas" against the stand-in server, which seeds one session for it. */
@RunWith(AndroidJUnit4::class)
class ChatScreenTest {
    @get:Rule val rule = createComposeRule()
    private val server = StubServer.start()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val viewModel = run {
        Settings(app).servers = listOf(ServerConfig("local", server.url, StubServer.KEY))
        AgentViewModel(app)
    }

    @After fun stop() = server.stop()

    /** Shows the chat; the file picker answers with [picked]. */
    private fun show(picked: Uri? = null) {
        val owner = object : ActivityResultRegistryOwner {
            override val activityResultRegistry = object : ActivityResultRegistry() {
                override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                    dispatchResult(requestCode, Activity.RESULT_OK, Intent().setData(picked))
                }
            }
        }
        rule.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner) {
                ChatScreen(agentName = "atlas", viewModel = viewModel, onBack = {})
            }
        }
    }

    private fun send(text: String) {
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.onNodeWithContentDescription("Send").performClick()
    }

    private fun awaitText(text: String, substring: Boolean = true) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

    private fun awaitImage(name: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription(name).fetchSemanticsNodes().isNotEmpty() }

    @Test fun historyLoadsAndASentMessageGetsItsReplyAndReceipt() { // J36
        viewModel.startChat("atlas")
        show()
        awaitText("Lovely sunrise! I saved it to your photos.")
        awaitImage("sunrise.png") // downloaded from api/files off the main thread
        send("Is the sync still at five?")
        awaitText("You said: “Is the sync still at five?”")
        awaitText("✅", substring = false) // the receipt on the answered message
    }

    @Test fun aSlashCommandIsAnsweredInTheChat() { // J37
        show()
        send("/model")
        awaitText("anthropic/claude-sonnet-4")
    }

    @Test fun aPickedFileIsUploadedAndShownInTheMessage() { // J38
        val picked = Uri.parse("content://picked/dot.png")
        Robolectric.setupContentProvider(PickedFiles::class.java, "picked")
        shadowOf(app.contentResolver).registerInputStream(picked, ByteArrayInputStream(PNG))
        show(picked)
        rule.onNodeWithContentDescription("Attach").performClick()
        awaitText("dot.png")
        send("a dot")
        awaitImage("dot.png")
        awaitText("I received 1 file: dot.png.")
    }

    @Test fun replyQuotesTheMessageCopyFillsTheClipboardAndMarkdownIsDrawn() { // J39
        viewModel.startChat("atlas")
        show()
        val drawn = "Good morning! You have a dentist call at 15:00 and a sync at 17:00."
        awaitText("Lovely sunrise! I saved it to your photos.")
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(drawn)) // drawn without the ** markers
        val raw = "Good morning! You have a **dentist call at 15:00** and a sync at 17:00."
        rule.onNodeWithText(drawn).performClick()
        rule.onNodeWithText("Copy").performClick()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(raw, clipboard.primaryClip!!.getItemAt(0).text.toString())

        rule.onNodeWithText(drawn).performClick()
        rule.onNodeWithText("Reply").performClick()
        rule.onNodeWithText("Replying to atlas").assertExists()
        send("Thanks")
        awaitText("You said:")
        assertTrue(viewModel.chatMessages.value.any { it.text == "> ${raw.take(60)}\n\nThanks" })
        rule.onNodeWithText("Good morning! You have a dentist call at 15:00 and a syn", substring = false).assertExists()
    }

    @Test fun theSessionsListOpensASessionAndNewChatEmptiesTheChat() { // J40
        rule.setContent {
            val screen by viewModel.screenData.collectAsState()
            if (screen["type"] == "chat-sessions") {
                ChatSessionsView("atlas", screen["data"] as? ChatSessionsResponse, viewModel, onBack = {})
            } else {
                ChatScreen(agentName = "atlas", viewModel = viewModel, onBack = {})
            }
        }
        rule.onNodeWithContentDescription("Sessions").performClick()
        awaitText("atlas — Chat Sessions")
        rule.onNodeWithText("Good morning! What's on my schedule?").performClick()
        awaitText("Lovely sunrise! I saved it to your photos.")
        rule.onNodeWithContentDescription("New chat").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Lovely sunrise!", substring = true).fetchSemanticsNodes().isEmpty() }
        assertTrue(viewModel.chatMessages.value.isEmpty())
    }

    @Test fun aReplyCarryingAnAppActionStartsItsIntent() { // J41
        show()
        rule.waitForIdle()
        shadowOf(app).clearNextStartedActivities()
        send("open https://example.com/docs")
        awaitText("You said: “open https://example.com/docs”")
        assertTrue(rule.onAllNodesWithText("-app~~", substring = true).fetchSemanticsNodes().isEmpty())
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://example.com/docs", started.dataString)
    }

    /** A document provider holding one picked image, dot.png. */
    class PickedFiles : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri) = "image/png"
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf<Any>("dot.png", PNG.size)) }
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    companion object {
        /** A 1×1 PNG. */
        val PNG: ByteArray = Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==", Base64.DEFAULT
        )
    }
}
