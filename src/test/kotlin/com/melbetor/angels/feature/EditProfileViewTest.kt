package com.melbetor.angels.feature

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.util.Base64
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
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melbetor.angels.StubServer
import com.melbetor.angels.data.AgentRepository
import com.melbetor.angels.data.ServerConfig
import com.melbetor.angels.data.Settings
import com.melbetor.angels.feature.profile.EditProfileView
import com.melbetor.angels.viewmodel.AgentViewModel
import java.io.ByteArrayInputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** J34 against the stand-in, where agent "atlas" has the display name "Atlas" and a photo. */
@RunWith(AndroidJUnit4::class)
class EditProfileViewTest {
    @get:Rule val rule = createComposeRule()
    private val server = StubServer.start()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val viewModel = run {
        Settings(app).servers = listOf(ServerConfig("local", server.url, StubServer.KEY))
        AgentViewModel(app)
    }
    private val repository = AgentRepository(server.url, StubServer.KEY)

    @After fun stop() = server.stop()

    private fun show(agent: String) {
        val picked = Uri.parse("content://picked/me.png")
        shadowOf(app.contentResolver).registerInputStream(picked, ByteArrayInputStream(PNG))
        val owner = object : ActivityResultRegistryOwner {
            override val activityResultRegistry = object : ActivityResultRegistry() {
                override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                    dispatchResult(requestCode, Activity.RESULT_OK, Intent().setData(picked))
                }
            }
        }
        rule.setContent { CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner) { EditProfileView(agent, viewModel, onBack = {}) } }
    }

    private fun awaitText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun nameAndDescriptionAreSavedAndAPhotoIsUploadedThenRemovedWithItsLocalCopy() {
        show("atlas")
        awaitText("Daily briefings and errands")
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("Atlas Prime")
        rule.onAllNodes(hasSetTextAction())[1].performTextReplacement("Morning briefings")
        rule.onNodeWithText("Save Changes").performScrollTo().performClick()
        awaitText("✅ Profile saved")
        val profile = runBlocking { repository.getAgentProfile("atlas") }.getOrThrow()
        assertEquals("Atlas Prime" to "Morning briefings", profile.displayName to profile.description)

        rule.onNodeWithContentDescription("Change photo").performScrollTo().performClick()
        awaitText("✅ Photo saved to server")
        val local = File(app.filesDir, "profile/atlas/avatar.jpg")
        assertTrue(local.exists())
        assertEquals(local.absolutePath, viewModel.getProfilePhotoPath("atlas"))
        assertTrue(runBlocking { repository.getAgentProfile("atlas") }.getOrThrow().photo!!.startsWith("data:image/jpeg;base64,"))

        rule.onNodeWithText("Remove photo").performScrollTo().performClick()
        awaitText("✅ Photo removed from server")
        assertFalse(local.exists())
        assertNull(runBlocking { repository.getAgentProfile("atlas") }.getOrThrow().photo)
    }

    @Test fun savedIsNotShownWhenTheServerRefuses() {
        show("ghost")
        awaitText("Save Changes")
        rule.onNodeWithText("Save Changes").performScrollTo().performClick()
        awaitText("Not saved: Agent 'ghost' not found")
        rule.onNodeWithText("✅ Profile saved").assertDoesNotExist()
    }

    private companion object {
        /** A 1×1 PNG. */
        val PNG: ByteArray = Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==", Base64.DEFAULT
        )
    }
}
