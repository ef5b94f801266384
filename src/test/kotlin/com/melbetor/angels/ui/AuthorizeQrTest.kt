/*
 * Checks that authorizeQr finds the saved server whose address matches the URL from the QR code,
 * and reports success in a snackbar. The matching entry has a trailing slash and is not first in
 * the list. The call runs inside a LaunchedEffect so it has a coroutine tied to the composition,
 * and the test waits up to 15 s for the success text.
 */
package com.melbetor.angels.ui

import android.content.Context
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melbetor.angels.StubServer
import com.melbetor.angels.data.ServerConfig
import com.melbetor.angels.data.Settings
import com.melbetor.angels.ui.screen.authorizeQr
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AuthorizeQrTest {
    @get:Rule val rule = createComposeRule()
    private val server = StubServer.start()

    @After fun stop() = server.stop()

    @Test fun aWebSessionQrIsAuthorizedWithTheKeyOfTheMatchingServer() { // J11
        // The first entry has a different address and key, so the expected success depends on
        // picking the entry by address, not by position.
        val settings = Settings(ApplicationProvider.getApplicationContext<Context>())
        // The matching server is saved with a trailing slash and is not the first one.
        settings.servers = listOf(
            ServerConfig("other", "http://127.0.0.1:1", "other-key"),
            ServerConfig("stub", server.url + "/", StubServer.KEY),
        )
        val snackbar = SnackbarHostState()
        rule.setContent {
            SnackbarHost(snackbar)
            // LaunchedEffect(Unit) runs once on first composition, passing the bare server URL and
            // the session code WEB123.
            LaunchedEffect(Unit) { authorizeQr(snackbar, settings, server.url, "WEB123") }
        }
        // waitUntil throws after 15 s, so a missing success snackbar fails the test.
        rule.waitUntil(15_000) { rule.onAllNodesWithText("✅ Web session authorized").fetchSemanticsNodes().isNotEmpty() }
    }
}
