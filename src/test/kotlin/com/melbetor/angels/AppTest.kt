/*
 * Shared base for app tests, plus ComposeTestRule helpers. Each test instance starts its own stub
 * server as a field; launch optionally pairs it and opens MainActivity, and closeApp closes the
 * activity and stops the server. Waits move the compose clock and the main looper together, 500 ms
 * a step, until a condition holds or 30 seconds pass. Text checks match substrings in any node.
 */
package com.melbetor.angels

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.util.Base64
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melbetor.angels.data.AgentRepository
import com.melbetor.angels.data.ServerConfig
import com.melbetor.angels.data.Settings
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.time.Duration

/** Lets time pass on both clocks the app waits on (compose effects, the main looper) until [done]. */
fun ComposeTestRule.awaitUntil(done: () -> Boolean) = waitUntil(30_000) {
    mainClock.advanceTimeBy(500)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    done()
}

/**
 * Merged tree, substring match: has("Save") is also true when only "Save token" is shown.
 */
fun ComposeTestRule.has(text: String) = onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

fun ComposeTestRule.awaitText(text: String) = awaitUntil { has(text) }

fun ComposeTestRule.awaitNoText(text: String) = awaitUntil { !has(text) }

/**
 * Drives the app from its start: a fresh stand-in server, optionally saved as on a paired phone,
 * then MainActivity.
 */
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * This is a field initialiser, and JUnit 4 makes a new instance per test, so each test gets a
     * fresh server.
     */
    val server = StubServer.start()
    /**
     * Set only by launch. closeApp checks it, so a test that never launches still stops its
     * server.
     */
    lateinit var scenario: ActivityScenario<MainActivity>
    val context: Application get() = ApplicationProvider.getApplicationContext()
    /** The stand-in, as another client would call it. */
    val repo get() = AgentRepository(server.url, StubServer.KEY)

    fun launch(paired: Boolean = true) {
        // Pairing is written before launch so MainActivity sees the server when it starts.
        if (paired) Settings(context).addServer(ServerConfig("1", server.url, StubServer.KEY, "stand-in"))
        // AndroidViewModelFactory keeps the first test's Application in a static; each test has its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @After
    fun closeApp() {
        if (::scenario.isInitialized) scenario.close()
        server.stop()
    }

    fun awaitUntil(done: () -> Boolean) = compose.awaitUntil(done)

    fun has(text: String) = compose.has(text)

    fun awaitText(text: String) = compose.awaitText(text)

    fun awaitNoText(text: String) = compose.awaitNoText(text)

    fun click(text: String) {
        awaitText(text)
        // Takes the first match in tree order, so click("Save") taps whichever matching node comes
        // first, "Save token" included.
        compose.onAllNodes(hasText(text, substring = true)).onFirst().performClick()
        compose.waitForIdle()
    }

    /**
     * The index counts every editable field on screen in tree order, dialog fields included.
     */
    fun field(index: Int) = compose.onAllNodes(hasSetTextAction())[index]

    fun back() {
        // Goes through the dispatcher so the app's own back callbacks run as they would on a
        // system back.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    /** Answers the file picker the app has just opened with [picked], a 1×1 PNG. */
    fun answerPicker(picked: Uri) {
        // The bytes are registered for the uri, so the app's reads of it return the PNG.
        shadowOf(context.contentResolver).registerInputStream(picked, ByteArrayInputStream(PNG))
        scenario.onActivity { activity ->
            val shadow = shadowOf(activity)
            // Drains every recorded start-for-result and keeps the last picker intent; last throws
            // if the app opened none.
            val request = generateSequence { shadow.nextStartedActivityForResult }
                .last { it.intent.action in listOf(Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_GET_CONTENT) }
            // Delivers RESULT_OK with the uri as data, as if the user had picked that file.
            shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))
        }
        compose.waitForIdle()
    }

    companion object {
        /** A 1×1 PNG. */
        val PNG: ByteArray = Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==", Base64.DEFAULT
        )
    }
}
