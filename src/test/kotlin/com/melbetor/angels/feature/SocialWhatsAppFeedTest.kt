package com.melbetor.angels.feature

import android.app.Application
import android.os.Looper
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melbetor.angels.StubServer
import com.melbetor.angels.data.AgentRepository
import com.melbetor.angels.data.ServerConfig
import com.melbetor.angels.data.Settings
import com.melbetor.angels.ui.screen.AgentSubScreen
import com.melbetor.angels.viewmodel.AgentViewModel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The WhatsApp Cloud, social monitoring and feed sub-screens of agent "atlas" (J27, J29, J30), opened as its actions open them. */
@RunWith(AndroidJUnit4::class)
class SocialWhatsAppFeedTest {
    @get:Rule val rule = createComposeRule()
    private val server = StubServer.start()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val viewModel = run {
        Settings(app).servers = listOf(ServerConfig("local", server.url, StubServer.KEY))
        AgentViewModel(app)
    }
    private val repository = AgentRepository(server.url, StubServer.KEY)

    @Before fun show() = rule.setContent {
        val data by viewModel.screenData.collectAsState()
        if (data.isNotEmpty()) AgentSubScreen(data, viewModel, false) { viewModel.clearScreenData() }
    }

    @After fun stop() = server.stop()

    /** Opens the sub-screen and waits out the snackbar of its "⏳" feedback, which covers the bottom buttons. */
    private fun open(action: String, shown: String) {
        viewModel.doAction("atlas", action)
        awaitText(shown)
        awaitViewModel { viewModel.feedback.value == null }
    }

    /** The view model works on the main looper, which waitUntil alone does not run. */
    private fun awaitViewModel(done: () -> Boolean) =
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); done() }

    private fun awaitText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))

    @Test fun whatsAppCloudSavesOnlyOnceTheNeededFieldsAreFilled() { // J27
        open("whatsapp-cloud", "Webhook port")
        rule.onAllNodes(isToggleable()).onFirst().performClick()
        rule.onNodeWithText("Save").assertIsNotEnabled()
        field("Phone number ID").performTextInput("1098765")
        field("Access token").performTextInput("EAAG-token")
        field("App secret").performTextInput("s3cret")
        field("Verify token").performTextInput("verify-me")
        rule.onNodeWithText("Save").performScrollTo().performClick()
        awaitViewModel { viewModel.screenData.value.isEmpty() }
        awaitViewModel { runBlocking { repository.getWhatsAppCloud("atlas") }.getOrThrow().enabled }
        val saved = runBlocking { repository.getWhatsAppCloud("atlas") }.getOrThrow()
        assertEquals("whatsapp-cloud" to "1098765", saved.transport to saved.phoneNumberId)
        assertEquals(8090, saved.webhookPort)
    }

    @Test fun aProfileAddedToXIsSavedAndARunBringsItsPostIntoTheScrollingFeed() { // J29, J30
        open("social", "@nasa")
        rule.onAllNodes(hasSetTextAction() and hasText("Add profile")).onFirst().performTextInput("@esa")
        rule.onAllNodesWithText("Add").onFirst().performClick()
        rule.onNodeWithText("@esa").assertExists()
        rule.onNodeWithText("Save").performClick()
        awaitViewModel { viewModel.screenData.value.isEmpty() }
        val x = runBlocking { repository.getForwardConfig("atlas") }.getOrThrow().channels.getValue("x")
        assertEquals(listOf("@nasa", "@esa"), x.sources)

        open("social", "@esa")
        rule.onNodeWithText("Run now").performClick()
        awaitText("New post from @esa")
        assertTrue(viewModel.screenData.value["type"] == "feed")
        // The seeded item comes last, below the new ones: the feed scrolls to it.
        rule.onNodeWithText("A new image of the Moon is out.").performScrollTo()
    }
}
