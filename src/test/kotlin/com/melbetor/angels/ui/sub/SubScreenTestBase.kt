package com.melbetor.angels.ui.sub

import android.app.Application
import android.os.Looper
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.melbetor.angels.StubServer
import com.melbetor.angels.data.AgentRepository
import com.melbetor.angels.data.ServerConfig
import com.melbetor.angels.data.Settings
import com.melbetor.angels.ui.screen.AgentSubScreen
import com.melbetor.angels.viewmodel.AgentViewModel
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Shadows.shadowOf

/**
 * Shows the sub-screen the view model asks for, as the actions screen does, against a fresh
 * stand-in server paired as the only server.
 */
abstract class SubScreenTestBase {
    @get:Rule val rule = createComposeRule()
    protected val server = StubServer.start()
    protected val repo = AgentRepository(server.url, StubServer.KEY)
    protected lateinit var vm: AgentViewModel

    @Before fun show() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        Settings(app).servers = listOf(ServerConfig("stub", server.url, StubServer.KEY, "stub"))
        vm = AgentViewModel(app)
        rule.setContent {
            val screenData by vm.screenData.collectAsState()
            if (screenData.isNotEmpty()) AgentSubScreen(screenData, vm, false) { vm.clearScreenData() }
        }
    }

    @After fun stop() = server.stop()

    /** The actions screen's row for [key]: the view model loads the screen. */
    protected fun open(key: String, agent: String = "atlas") = vm.doAction(agent, key)

    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Waits for [text]; [ticking] lets the view model's delays (polls, pauses) run. */
    protected fun await(text: String, ticking: Boolean = false) = rule.waitUntil(15_000) {
        // Virtual time runs about ten times faster than the server's clock.
        if (ticking) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)).also { Thread.sleep(25) }
        shown(text)
    }

    protected fun awaitGone(text: String) = rule.waitUntil(10_000) { !shown(text) }

    protected fun click(text: String) = rule.onNodeWithText(text).tap()

    /**
     * Clicks through the node's click action: Robolectric's small window puts its lowest ~50 px
     * under the navigation bar, where injected touches do not reach the app.
     */
    protected fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)

    protected fun dialogButton(text: String): SemanticsNodeInteraction =
        rule.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    /** The server's answer to [call], once [done] holds for it (saves are asynchronous). */
    protected fun <T> awaitServer(call: suspend AgentRepository.() -> Result<T>, done: (T) -> Boolean): T {
        var last: T? = null
        rule.waitUntil(10_000) { runBlocking { repo.call() }.getOrNull()?.also { last = it }?.let(done) == true }
        return last!!
    }
}
