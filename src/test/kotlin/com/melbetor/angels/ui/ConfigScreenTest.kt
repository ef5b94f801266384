/*
 * Drives the first-run ConfigScreen against the StubServer. The QR scanner is faked with an
 * ActivityResultRegistry that answers every launch at once. The scanned text carries the server
 * URL and a pairing code on two lines. ConfigScreen's save callback records the URL and key in
 * saved, which awaitSaved waits for. The test checks that a rejected code shows its error and
 * keeps the address, so that only the code has to be corrected.
 */
package com.melbetor.angels.ui

import android.app.Activity
import android.content.Intent
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.core.app.ActivityOptionsCompat
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melbetor.angels.StubServer
import com.melbetor.angels.ui.screen.ConfigScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The first-run screen against the stand-in server. */
@RunWith(AndroidJUnit4::class)
class ConfigScreenTest {
    @get:Rule val rule = createComposeRule()
    private val server = StubServer.start()
    /**
     * Stays null until ConfigScreen calls its save callback.
     */
    private var saved: Pair<String, String>? = null

    @After fun stop() = server.stop()

    /** Shows ConfigScreen; a scan launch answers with [scanned] as the scanner's activity result. */
    private fun show(scanned: String = "") {
        // This owner is supplied through LocalActivityResultRegistryOwner, so launchers that
        // ConfigScreen creates register here rather than with an activity.
        val owner = object : ActivityResultRegistryOwner {
            override val activityResultRegistry = object : ActivityResultRegistry() {
                // Ignores the contract and input and replies at once with RESULT_OK and a
                // SCAN_RESULT extra holding scanned, so every launch behaves as a finished scan.
                override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                    dispatchResult(requestCode, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", scanned))
                }
            }
        }
        rule.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner) {
                ConfigScreen { url, key -> saved = url to key }
            }
        }
    }

    /**
     * Scrolls before clicking, since the target may lie outside the visible area.
     */
    private fun click(matcher: SemanticsMatcher) = rule.onNode(matcher).performScrollTo().performClick()
    /**
     * Picks the index-th editable node in tree order; in the test below, index 0 is the field that
     * takes the pairing code.
     */
    private fun field(index: Int) = rule.onAllNodes(hasSetTextAction())[index]
    private fun awaitText(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * waitUntil throws on timeout, so the !! only runs once saved has been set.
     */
    private fun awaitSaved(): Pair<String, String> { rule.waitUntil(10_000) { saved != null }; return saved!! }

    @Test fun aScannedWrongCodeShowsItsErrorAndKeepsTheAddressForTheRetry() {
        // The URL and the code are on separate lines of the scanned text, and the server is
        // expected to reject this code.
        show("${server.url}\nZZZ999")
        click(hasText("Scan QR code"))
        awaitText("Invalid or expired pairing code")
        // No button is clicked after this, so entering the valid code must be enough for
        // ConfigScreen to pair and call back.
        field(0).performTextReplacement(StubServer.CODE)
        // The expected URL is the one kept from the scan, together with the key the server returns
        // for CODE.
        assertEquals(server.url to StubServer.KEY, awaitSaved())
    }

}
