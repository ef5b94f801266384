package com.melbetor.angels

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melbetor.angels.data.ServerConfig
import com.melbetor.angels.data.Settings
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Drives the app from its start: a fresh stand-in server, optionally saved as on a paired phone,
 * then MainActivity.
 */
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    val server = StubServer.start()
    lateinit var scenario: ActivityScenario<MainActivity>
    val context: Context get() = ApplicationProvider.getApplicationContext()

    fun launch(paired: Boolean = true) {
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

    /** Lets time pass on both clocks the app waits on (compose effects, the main looper) until [done]. */
    fun awaitUntil(done: () -> Boolean) = compose.waitUntil(30_000) {
        compose.mainClock.advanceTimeBy(500)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        done()
    }

    fun has(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    fun awaitText(text: String) = awaitUntil { has(text) }

    fun awaitNoText(text: String) = awaitUntil { !has(text) }

    fun click(text: String) {
        awaitText(text)
        compose.onAllNodes(hasText(text, substring = true)).onFirst().performClick()
        compose.waitForIdle()
    }
}
