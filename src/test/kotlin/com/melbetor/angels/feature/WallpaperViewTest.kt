package com.melbetor.angels.feature

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.util.Base64
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melbetor.angels.StubServer
import com.melbetor.angels.data.ServerConfig
import com.melbetor.angels.data.Settings
import com.melbetor.angels.feature.wallpaper.WallpaperView
import com.melbetor.angels.ui.screen.AgentSubScreen
import com.melbetor.angels.ui.screen.ChatScreen
import com.melbetor.angels.viewmodel.AgentViewModel
import java.io.ByteArrayInputStream
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** J35: the wallpaper screen stores what the chat draws. */
@RunWith(AndroidJUnit4::class)
class WallpaperViewTest {
    @get:Rule val rule = createComposeRule()
    private val server = StubServer.start()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val settings = Settings(app).apply { servers = listOf(ServerConfig("local", server.url, StubServer.KEY)) }
    private val viewModel = AgentViewModel(app)
    private val stored = File(app.filesDir, "wallpaper/chat_wallpaper.jpg")

    @After fun stop() = server.stop()

    /** Gives [content] a picker that answers with a PNG. */
    private fun show(content: @androidx.compose.runtime.Composable () -> Unit) {
        val picked = Uri.parse("content://picked/beach.png")
        shadowOf(app.contentResolver).registerInputStream(picked, ByteArrayInputStream(PNG))
        val owner = object : ActivityResultRegistryOwner {
            override val activityResultRegistry = object : ActivityResultRegistry() {
                override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                    dispatchResult(requestCode, Activity.RESULT_OK, Intent().setData(picked))
                }
            }
        }
        rule.setContent { CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner) { content() } }
    }

    /** The view model works on the main looper, which waitUntil alone does not run. */
    private fun awaitViewModel(done: () -> Boolean) =
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); done() }

    private val sliders get() = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))

    /** Scrolls the settings list, which composes its items lazily, to the item showing [text]. */
    private fun scrollTo(text: String) = rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))

    @Test fun thePickedImageWithItsFitOpacityAndBlurIsWhatTheChatDraws() {
        var chat by mutableStateOf(false)
        show { if (chat) ChatScreen("atlas", viewModel, onBack = {}) else WallpaperView("global", viewModel, onBack = { chat = true }) }
        rule.onNodeWithText("No wallpaper").assertExists()
        rule.onNodeWithText("Choose Image").performClick()
        rule.onNodeWithContentDescription("Wallpaper preview").assertExists()
        assertEquals(stored.absolutePath, settings.chatWallpaper)
        assertTrue(PNG.contentEquals(stored.readBytes()))

        rule.onNode(hasText("Fit") and hasClickAction()).performClick()
        scrollTo("Opacity")
        sliders.onFirst().performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        scrollTo("24px")
        sliders.onLast().performSemanticsAction(SemanticsActions.SetProgress) { it(12f) }
        assertEquals("fit", settings.wallpaperFit)
        assertEquals(0.5f, settings.chatWallpaperAlpha, 0.01f)
        assertEquals(12f, settings.chatWallpaperBlur, 0.5f)

        chat = true
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("Wallpaper").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun fromAnAgentsActionsTheSameWallpaperIsRemoved() {
        show {
            val data by viewModel.screenData.collectAsState()
            if (data.isNotEmpty()) AgentSubScreen(data, viewModel, false) { viewModel.clearScreenData() }
        }
        viewModel.doAction("atlas", "wallpaper")
        awaitViewModel { viewModel.feedback.value == null } // the "⏳" snackbar covers the list's foot
        rule.onNodeWithText("Choose Image").performClick()
        assertNotEquals("", settings.chatWallpaper)
        scrollTo("Remove Wallpaper")
        rule.onNodeWithText("Remove Wallpaper").performClick()
        rule.onNodeWithText("No wallpaper").assertExists()
        assertEquals("", settings.chatWallpaper)
        assertFalse(stored.exists())
        rule.onNodeWithText("✅ Wallpaper removed").assertExists()
    }

    private companion object {
        /** A 1×1 PNG. */
        val PNG: ByteArray = Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==", Base64.DEFAULT
        )
    }
}
