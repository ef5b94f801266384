/*
 * These tests cover first-run setup and the home screens of MainActivity. They include pairing by
 * code, API key or QR, an unreachable address, and the agent list with its counts, refresh, search
 * and per-server filter. They also cover creating, deleting, starting and stopping agents,
 * managing servers, authorizing a web session by QR, keeping appearance settings across a restart,
 * crons, inbox replies and the monitor notification. Tests that start at setup launch unpaired.
 * Assertions pair Compose waits with reads of Settings and the repository, and scan fakes the
 * barcode scanner by answering the scan request the app started last.
 */
package com.melbetor.angels.app

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import com.google.zxing.client.android.Intents
import com.melbetor.angels.AppTest
import com.melbetor.angels.MainActivity
import com.melbetor.angels.MonitorService
import com.melbetor.angels.StubServer
import com.melbetor.angels.data.AgentRepository
import com.melbetor.angels.data.CreateAgentRequest
import com.melbetor.angels.data.CronCreateRequest
import com.melbetor.angels.data.ServerConfig
import com.melbetor.angels.data.Settings
import com.melbetor.angels.ui.theme.ThemeColor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Setup and home (J1–J15), each driven from MainActivity against the stand-in. A tall screen keeps every row composed. */
@Config(qualifiers = "w400dp-h1400dp")
class SetupAndHomeTest : AppTest() {
    /**
     * Reads agents straight from the server, so assertions don't depend on what the list has
     * redrawn.
     */
    private fun agents() = runBlocking { repo.getAgents() }.getOrThrow().agents

    /**
     * Matches the editable field whose semantics text contains the label and replaces its content.
     * It needs exactly one such field.
     */
    private fun type(label: String, text: String) = compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)

    /** The switch of the settings row labelled [label]. */
    private fun toggle(label: String) = compose.onNode(isToggleable() and hasParent(hasText(label)))

    /**
     * Waits until the icon exists, then clicks the first match. Unlike the chat tests' version, it
     * doesn't wait for idle afterwards.
     */
    private fun clickIcon(description: String) {
        awaitUntil { compose.onAllNodes(hasContentDescription(description)).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasContentDescription(description)).onFirst().performClick()
    }

    private fun longPress(text: String) {
        awaitText(text)
        // Long-press goes through touch input, because there is no semantics action for it here.
        compose.onAllNodes(hasText(text)).onFirst().performTouchInput { longClick() }
    }

    /** Answers the scanner the app launched last with [contents], as the zxing CaptureActivity would. */
    private fun scan(contents: String) = scenario.onActivity { activity ->
        val shadow = shadowOf(activity)
        // Drains the queue of activities started for a result until it returns null, and keeps the
        // newest scan request. With none, last throws and the test fails.
        val request = generateSequence { shadow.nextStartedActivityForResult }.last { it.intent.action == Intents.Scan.ACTION }.intent
        // Answers with the same request intent so the result reaches the launcher that asked for
        // it. The scanned text goes under SCAN_RESULT.
        shadow.receiveResult(request, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", contents))
    }

    private fun assertPaired() {
        // The seeded server has two agents, one running. Exactly one server must be saved, with
        // this URL and key.
        awaitText("2 angels · 1 active")
        assertEquals(listOf(server.url to StubServer.KEY), Settings(context).servers.map { it.url to it.apiKey })
    }

    @Test fun firstRunShowsTheSetupScreen() { // J1
        launch(paired = false)
        awaitText("Connect to server")
        assertTrue(has("HER MINA") && has("Scan QR code") && has("Enter API key manually"))
        // No server has been saved yet.
        assertFalse(Settings(context).isConfigured)
    }

    @Test fun pairsWithAddressAndCode() { // J2
        launch(paired = false)
        awaitText("Connect to server")
        field(0).performTextReplacement(server.url)
        click("Next")
        awaitText("Enter the 6-digit code")
        field(0).performTextReplacement("X")
        field(0).performTextInput(StubServer.CODE.take(1)) // typed into the filled box: it replaces the X
        // Each remaining code character goes into its own box: characters 2 to 6 fill boxes 1 to
        // 5.
        StubServer.CODE.drop(1).forEachIndexed { i, ch -> field(i + 1).performTextReplacement(ch.toString()) }
        // Requiring a click action limits the match to the button.
        compose.onNode(hasText("Connect") and hasClickAction()).performClick()
        assertPaired()
    }

    @Test fun connectsWithAddressAndApiKey() { // J3
        launch(paired = false)
        click("Enter API key manually")
        field(0).performTextReplacement(server.url)
        field(1).performTextReplacement(StubServer.KEY)
        compose.onNode(hasText("Connect") and hasClickAction()).performClick()
        assertPaired()
    }

    @Test fun pairsByScanningAQrCode() { // J4
        launch(paired = false)
        click("Scan QR code")
        // The QR payload is the URL with a trailing slash, a newline, then the code. assertPaired
        // expects the URL saved without the slash.
        scan("${server.url}/\n${StubServer.CODE}")
        assertPaired()
    }

    @Test fun anUnreachableTailscaleAddressExplainsItselfAndOpensTailscale() { // J5
        launch(paired = false)
        click("Enter API key manually")
        field(0).performTextReplacement("http://localhost:1")
        field(1).performTextReplacement(StubServer.KEY)
        compose.onNode(hasText("Connect") and hasClickAction()).performClick()
        awaitText("Melbetor is not answering")
        click("Open Tailscale")
        // The button must start a view of the download page.
        scenario.onActivity { assertEquals("https://tailscale.com/download/android", shadowOf(it).nextStartedActivity.dataString) }
        // A failed connect saves nothing.
        assertFalse(Settings(context).isConfigured)
    }

    @Test fun agentListCountsRefreshesSearchesAndFiltersByServer() { // J6
        val second = StubServer.start()
        try {
            val other = AgentRepository(second.url, StubServer.KEY)
            // The second server keeps one new agent, solo, so each server's agents can be told
            // apart.
            runBlocking { other.deleteAgent("atlas"); other.deleteAgent("nova"); other.createAgent(CreateAgentRequest("solo", "base", "en")) }
            Settings(context).addServer(ServerConfig("0", server.url, StubServer.KEY, "stand-in"))
            Settings(context).addServer(ServerConfig("2", second.url, StubServer.KEY, "second"))
            // Both servers are saved in Settings before launch, so the unpaired launch opens
            // straight to the combined list. Counts add up: 2 + 1 = 3 angels, and 1 + 1 = 2
            // active.
            launch(paired = false)
            awaitText("3 angels · 2 active")
            click("atlas")
            field(0).performTextReplacement("Is it sunny?")
            clickIcon("Send")
            awaitText("You said: “Is it sunny?”")
            back()
            // atlas's row: its last message and model badge; the others, persona, else status
            awaitUntil { compose.onAllNodes(hasText("atlas") and hasText("You said: “Is it sunny?”", substring = true) and hasText("claude-sonnet")).fetchSemanticsNodes().isNotEmpty() }
            assertTrue(!has("Assistant") && has("Assistente") && has("running"))

            runBlocking { repo.createAgent(CreateAgentRequest("vega", "base", "en")) }
            // vega is made on the first server outside the UI, and only the periodic refresh can
            // bring the count to 4 angels, 3 active.
            awaitText("4 angels · 3 active") // the 5 s refresh
            awaitText("vega")

            // The server chip limits the list to the second server: atlas goes away, solo stays,
            // and vega, which lives on the first, is hidden.
            click("second")
            awaitNoText("atlas")
            assertTrue(has("solo") && !has("vega"))
            click("All")
            awaitText("atlas")

            // Search "no" keeps only names containing it, so nova stays and atlas, solo and vega
            // go.
            compose.onNode(hasSetTextAction() and hasText("Search")).performTextReplacement("no")
            awaitNoText("atlas")
            assertTrue(has("nova") && !has("solo") && !has("vega"))
        } finally {
            // Stops the extra server even when an assertion fails.
            second.stop()
        }
    }

    @Test fun createsAnAgentFromTheSheet() { // J7
        launch()
        awaitText("atlas")
        clickIcon("New angel")
        awaitText("New angel")
        type("Name", "vega")
        compose.onNode(hasText("Import from")).performTouchInput { click() }
        // An exact match inside a popup picks the dropdown item, not the other "atlas" text on
        // screen.
        awaitUntil { compose.onAllNodes(hasText("atlas", substring = false) and hasAnyAncestor(isPopup())).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("atlas", substring = false) and hasAnyAncestor(isPopup())).performClick()
        awaitText("Import skills")
        val switches = compose.onAllNodes(isToggleable()) // the sheet's: Import skills, WhatsApp, Telegram
        // Toggles the first and third switches of the sheet.
        switches[0].performClick()
        switches[2].performClick()
        type("Bot token", "123456:ABCDEFGHIJKLMN")
        click("Create")
        awaitText("running · bridge none") // the new angel's actions screen, once listed
        val vega = agents().single { it.name == "vega" }
        // The server must hold the new agent with persona "Assistant" and its Telegram bridge
        // connected.
        assertEquals("Assistant" to "connected", vega.persona to vega.telegram)
        back()
        // vega runs, so both counts rise by one: 3 angels, 2 active.
        awaitText("3 angels · 2 active")
        assertTrue(has("vega"))
    }

    @Test fun deletesAnAgent() { // J8
        launch()
        longPress("nova")
        click("Delete")
        awaitText("Delete nova?")
        // Matches only the dialog's Delete button, not the action row labelled Delete.
        compose.onNode(hasText("Delete", substring = false) and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        // After deleting nova, the header reads one angel, one active, in its fixed plural form.
        awaitText("1 angels · 1 active")
        assertEquals(listOf("atlas"), agents().map { it.name })
    }

    @Test fun startsStopsAndRestartsAnAgentFromItsActions() { // J9
        launch()
        longPress("nova")
        awaitText("stopped · bridge none")
        click("Start")
        awaitText("running · bridge none")
        click("Stop")
        awaitText("stopped · bridge none")
        click("Restart")
        awaitText("running · bridge none")
        // The last Restart leaves nova running on the server too.
        assertTrue(agents().single { it.name == "nova" }.running)
    }

    @Test fun serversAreAddedByQrSelectedTestedAndReset() { // J10
        val second = StubServer.start()
        try {
            launch()
            clickIcon("Settings")
            awaitText("1 · ${server.url}")
            click("Add Server")
            // The scanned payload points at the second server. Afterwards the header reads "2 · "
            // with the first URL, so the count rose while the first server stays current.
            scan("${second.url}\n${StubServer.CODE}")
            awaitText("✅ Server added")
            awaitText("2 · ${server.url}")

            click("Servers")
            awaitText("stand-in")
            // Index 1 is the second server's Connect in the dialog, which moves that server to the
            // front of Settings.servers.
            compose.onAllNodes(hasText("Connect") and hasAnyAncestor(isDialog()))[1].performClick()
            awaitUntil { Settings(context).servers.first().url == second.url }
            click("Close")

            click("Test connection")
            // Only the toast shown at the start of the test is checked.
            assertEquals("Testing connection…", ShadowToast.getTextOfLatestToast())

            click("Reset")
            awaitText("Connect to server")
            // Reset clears every saved server and returns to setup.
            assertFalse(Settings(context).isConfigured)
        } finally {
            second.stop()
        }
    }

    @Test fun authorizesAWebDashboardSessionByQr() { // J11
        launch()
        clickIcon("Settings")
        click("Scan QR")
        val elsewhere = server.url.replace("127.0.0.1", "localhost") // matches no saved server: no key is sent
        scan("$elsewhere\nWEB124")
        // The error names the unmatched address, and a second scan with the saved URL succeeds.
        awaitText("❌ No API key saved for $elsewhere")
        click("Scan QR")
        scan("${server.url}\nWEB123")
        awaitText("✅ Web session authorized")
    }

    @Test fun appearanceChoicesApplyAndAreKeptAcrossStarts() { // J12
        launch()
        clickIcon("Settings")
        click("Dark mode")
        click("Slate")
        // Choosing the accent "A" shows its hex value. Clear then falls back to the theme default
        // before a custom hex is applied.
        compose.onNode(hasText("A", substring = false) and hasClickAction()).performClick()
        awaitText("#BB86FC")
        click("Clear")
        awaitText("Default (theme-based)")
        click("Pick color")
        type("#RRGGBB", "#112233")
        click("Apply")
        awaitText("#112233")
        click("Edge glow")
        // Sets the only slider through its progress action. A value of 1.2 shows as 120%.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(1.2f) }
        awaitText("UI scale · 120%")

        // Closes the activity and launches a fresh one, so the values below must come from
        // storage, not memory.
        scenario.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        clickIcon("Settings")
        awaitText("UI scale · 120%")
        assertTrue(has("#112233"))
        toggle("Dark mode").assertIsOn()
        // Edge glow was clicked once above and must now read off.
        toggle("Edge glow").assertIsOff()
        compose.onNode(hasText("Slate") and hasClickAction()).assertIsSelected()
        val settings = Settings(context)
        // Each setting is also read directly from Settings, in the order of the list below.
        assertEquals(listOf(true, ThemeColor.Slate, "#112233", false, 120),
            listOf(settings.darkTheme, settings.themeColor, settings.accentColor, settings.edgeGlowEnabled, settings.uiScale))
    }

    @Test fun cronsViewListsEveryAgentsCronsAndRefreshes() { // J13
        launch()
        clickIcon("Crons")
        awaitText("Morning briefing")
        assertTrue(has("atlas · daily at 08:00"))
        runBlocking { repo.createCron("nova", CronCreateRequest("Evening recap", "every 2h", "Recap the day")) }
        // The cron made on the server appears only after this refresh button is clicked.
        click("Atualizar")
        awaitText("Evening recap")
        assertTrue(has("nova · every 2h"))
    }

    @Test fun inboxShowsACronOutputAndAReplyToItsAgent() { // J14
        launch()
        clickIcon("Inbox")
        click("Morning briefing")
        awaitText("# Morning briefing") // the full output, fetched on expanding
        click("Reply")
        type("Reply to atlas", "Is it sunny?")
        click("Send")
        awaitText("atlas: Atlas here.")
        assertTrue(has("You: Is it sunny?"))
        val sessions = runBlocking { repo.getChatSessions("atlas") }.getOrThrow().sessions
        // The inbox reply opens a chat session on the agent, whose preview starts with the framing
        // text.
        assertTrue(sessions.any { it.preview.startsWith("You are responding as atlas") })
    }

    @Test fun monitorServiceStartedOnceConfiguredPostsTheCounts() { // J15
        launch()
        awaitText("atlas")
        val app = context as Application
        // Launching configured must have started MonitorService, which the shadow application
        // records.
        val intent = shadowOf(app).nextStartedService
        assertEquals(MonitorService::class.java.name, intent.component?.className)
        // Robolectric does not run started services itself, so the service is built with that same
        // intent and its start command is run by hand.
        val service = Robolectric.buildService(MonitorService::class.java, intent).create().startCommand(0, 1)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun ongoing() = notifications.getNotification(MonitorService.NOTIF_ANGELS)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()
        val deadline = System.currentTimeMillis() + 10_000
        // The notification text is set asynchronously, so this polls every 50 ms for up to 10 s.
        // The assertion below reports the last value if it never matched.
        while (ongoing() != "Angels: 2 angels · 1 active" && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertEquals("Angels: 2 angels · 1 active", ongoing())
        // Destroys the service so it doesn't keep running after the test.
        service.destroy()
    }
}
