/*
 * End-to-end tests of the agent sub-screens against the stub server. Every test starts from open:
 * a fresh launch paired with the stub, a long press on atlas and a tap on an action row. From
 * there it drives the UI through semantic actions only. Because saves are asynchronous, each check
 * polls the server through awaitServer until the expected state appears, so most tests assert the
 * server's state rather than the screen. The helpers here find, tap and scroll nodes; the shared
 * waits come from AppTest.
 */
package com.melbetor.angels.app

import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextLayoutResult
import com.melbetor.angels.AppTest
import com.melbetor.angels.data.AgentRepository
import com.melbetor.angels.data.Settings
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The agent sub-screens (J16–J35), each reached from the start as a user reaches it: the agent
 * list, a long press on the agent's row (its actions screen), then the action's row.
 */
class AgentScreensTest : AppTest() {
    /**
     * Fetching never fails on zero matches, unlike onNode, so this works as a plain yes or no.
     */
    private fun exists(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    /** Clicks through the node's click action: Robolectric's window hides its lowest pixels under the navigation bar. */
    private fun tap(matcher: SemanticsMatcher, lowest: Boolean = false) {
        // Matches must also be clickable, so plain text with the same words, such as a title, is
        // skipped.
        awaitUntil { exists(matcher and hasClickAction()) }
        val nodes = compose.onAllNodes(matcher and hasClickAction())
        // fetchSemanticsNodes returns snapshots, so the lowest node by y is found again by its
        // semantics id. lowest is for labels shown more than once, as with Angels in the wallpaper
        // test.
        val node = if (!lowest) nodes.onFirst() else nodes.fetchSemanticsNodes().maxBy { it.positionInRoot.y }
            .let { lowestNode -> compose.onNode(SemanticsMatcher("the lowest") { it.id == lowestNode.id }) }
        node.performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun tap(text: String, lowest: Boolean = false) = tap(hasText(text), lowest)

    /**
     * Only nodes inside a dialog match, so the confirming Delete wins over the row's own Delete
     * button.
     */
    private fun dialogTap(text: String) = tap(hasText(text) and hasAnyAncestor(isDialog()))

    /**
     * The label is matched as a substring of the field's semantics text; onNode fails unless
     * exactly one field matches.
     */
    private fun fieldIn(label: String) = compose.onNode(hasSetTextAction() and hasText(label, substring = true))

    /** The switch beside [label], or the screen's first switch. */
    private fun toggle(label: String? = null) =
        compose.onAllNodes(if (label == null) isToggleable() else isToggleable() and hasAnySibling(hasText(label))).onFirst()
            .performSemanticsAction(SemanticsActions.OnClick)

    /** Brings a lazy list's row into composition (rows of plain scrolling columns are always there). */
    private fun scrollTo(matcher: SemanticsMatcher) {
        // When the row isn't composed, the first container with scroll-to-node in tree order is
        // scrolled, so the wanted row must live in that container.
        if (!exists(matcher)) compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(matcher)
    }

    /** On the agent list, a long press on [agent]'s row: its actions screen. */
    private fun longPress(agent: String) {
        // OnLongClick must be defined, so only the agent's row matches, not other text reading
        // atlas; onNode then needs exactly one match.
        val row = hasText(agent) and SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick)
        awaitUntil { exists(row) }
        compose.onNode(row).performSemanticsAction(SemanticsActions.OnLongClick)
        // That row's text marks the actions screen as loaded.
        awaitText("Start the angel")
    }

    /** On the actions screen, the row described by [description]; two rows alike are told apart by the list's [key]. */
    private fun action(description: String, key: String? = null) {
        awaitText("Start the angel")
        // A key scrolls to that exact list item, as with "telegram/telegram-groups", since both
        // channels have a row called Answer in groups.
        if (key == null) scrollTo(hasText(description)) else compose.onNode(hasScrollToKeyAction()).performScrollToKey(key)
        // With a key, the lowest like-named clickable is tapped instead of the first.
        tap(description, lowest = key != null)
    }

    /** From the start: atlas's actions screen, then the action described by [description]. */
    private fun open(description: String) {
        // launch pairs by default, so the app opens on the agent list.
        launch()
        longPress("atlas")
        action(description)
    }

    /** The server's answer to [call] once [done] holds for it (saves are asynchronous). */
    private fun <T> awaitServer(call: suspend AgentRepository.() -> Result<T>, done: (T) -> Boolean): T {
        var last: T? = null
        // Each poll makes a blocking repository call. A failed call gives null and counts as not
        // done, and the latest answer is kept in last.
        awaitUntil { runBlocking { repo.call() }.getOrNull()?.also { last = it }?.let(done) == true }
        // awaitUntil returns only after done has held for a stored answer; otherwise it has
        // already thrown on timeout.
        return last!!
    }

    private fun fontSizeOf(text: String): Float {
        val layouts = mutableListOf<TextLayoutResult>()
        // The unmerged tree reaches the Text node itself, and GetTextLayoutResult fills the list
        // with its layout.
        compose.onAllNodes(hasText(text, substring = true), useUnmergedTree = true).onFirst()
            .performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        return layouts.first().layoutInput.style.fontSize.value
    }

    @Test fun logsShowTheTailAndGrowWithAPlus() { // J16
        open("The last lines of the log")
        awaitText("[atlas] container started")
        val size = fontSizeOf("[atlas] container started")
        tap("A+")
        // A+ must grow the log text by exactly 1 sp.
        awaitUntil { fontSizeOf("[atlas] container started") == size + 1 }
    }

    @Test fun modelProviderIsChangedAndSaved() { // J17
        open("Provider, model and reasoning")
        awaitText("claude-sonnet-4")
        // Tapping the current provider, then openai, switches it; the model is expected to survive
        // the change.
        tap("anthropic")
        tap("openai")
        tap("Save")
        val model = awaitServer({ getModel("atlas") }) { it.provider == "openai" }
        assertEquals("claude-sonnet-4", model.model)
    }

    @Test fun aToolsetIsSwitchedOff() { // J18
        open("Turn toolsets on or off")
        awaitText("Terminal")
        scrollTo(hasText("Cron Jobs"))
        // The screen shows Cron Jobs while the server stores the key "cronjob". The switch closes
        // the screen, so only the server is checked.
        toggle("Cron Jobs")
        awaitServer({ getTools("atlas") }) { it.disabledToolsets == listOf("cronjob") }
    }

    @Test fun permissionsAreEditedAndSaved() { // J19
        open("Admins and user commands")
        awaitText("Admins (user ids")
        // Comma-and-space input must reach the server as two trimmed ids.
        field(0).performTextReplacement("5511999, 5511888")
        tap("Save")
        awaitServer({ getPermissions("atlas") }) { it.admin == listOf("5511999", "5511888") }
    }

    @Test fun envAndSoulAreLoadedEditedAndSaved() { // J20
        open("Edit the .env file")
        awaitText("AGENT_NAME=atlas")
        field(0).performTextReplacement("AGENT_NAME=atlas\nTZ=Europe/Lisbon\n")
        tap("Save")
        awaitServer({ getEnv("atlas") }) { it.content.contains("TZ=Europe/Lisbon") }
        // action first waits for the actions screen, so Save has to have returned there.
        action("Edit the personality")
        awaitText("You are atlas, a helpful agent.")
        field(0).performTextReplacement("# atlas\n\nYou are atlas, brief and kind.\n")
        tap("Save")
        awaitServer({ getSoul("atlas") }) { it.content.contains("brief and kind") }
    }

    @Test fun cronsArePausedCreatedAndDeleted() { // J21
        open("Scheduled jobs")
        awaitText("Morning briefing")
        tap("Pause")
        // single() also asserts that there is exactly one cron at this point.
        awaitServer({ getCrons("atlas") }) { it.crons.single().enabled == false }
        awaitText("Resume")
        tap("+ New")
        // The dialog fields in order: name, schedule, prompt.
        val form = compose.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog()))
        form[0].performTextReplacement("Nightly digest")
        form[1].performTextReplacement("0 22 * * *")
        form[2].performTextReplacement("Sum up the day")
        dialogTap("Create")
        awaitText("Nightly digest")
        // With two jobs listed, the first Delete belongs to Morning briefing, which the checks
        // below rely on.
        tap("Delete")
        dialogTap("Delete")
        awaitNoText("Morning briefing")
        assertEquals(listOf("Nightly digest"), awaitServer({ getCrons("atlas") }) { it.crons.size == 1 }.crons.map { it.name })
    }

    @Test fun aTaskIsEnqueuedAndAnotherCancelled() { // J22
        open("Task queue")
        awaitText("Call the dentist at 15:00")
        tap("+ Enqueue")
        // The payload field is the dialog's last editable field.
        compose.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog())).onLast().performTextReplacement("Water the plants")
        dialogTap("Send")
        awaitText("Water the plants")
        // The first Cancel belongs to the dentist task, the one expected to go.
        tap("Cancel")
        awaitNoText("Call the dentist")
        awaitServer({ getQueue("atlas") }) { queue -> queue.tasks.map { it.payload } == listOf("Water the plants") }
    }

    @Test fun aPersonaIsAppliedWithARestartAndAPresetCreated() { // J23
        open("Apply or create a preset")
        awaitText("Concierge")
        // Concierge, the second preset.
        compose.onAllNodes(hasText("Apply") and hasClickAction())[1].performSemanticsAction(SemanticsActions.OnClick)
        // Apply asks for confirmation; the server must then show the persona and a restart in the
        // logs.
        dialogTap("Apply")
        awaitServer({ getAgent("atlas") }) { it.persona == "Concierge" }
        awaitServer({ getLogs("atlas") }) { it.logs.contains("container restart") }
        // Reopened through action, which first waits for the actions screen that applying returns
        // to.
        action("Apply or create a preset")
        tap("+ New preset")
        field(0).performTextReplacement("Reviewer")
        field(1).performTextReplacement("Reviews pull requests")
        tap("Create")
        awaitServer({ getPersonas() }) { personas -> personas.en.any { it.name == "Reviewer" } }
    }

    @Test fun mediaSpeechToTextAndAutoSpeechAreSaved() { // J24
        open("Vision, speech-to-text, text-to-speech")
        awaitText("Download timeout (s)")
        tap("local")
        tap("whisper")
        // Auto TTS, the switch below speech-to-text's.
        compose.onAllNodes(isToggleable())[1].performSemanticsAction(SemanticsActions.OnClick)
        tap("Save")
        val media = awaitServer({ getMedia("atlas") }) { it.sttProvider == "whisper" }
        // autoTts is stored as the string "true", not as a boolean.
        assertEquals("true", media.autoTts)
    }

    @Test fun telegramTokenBotControlAllowlistAndGroups() { // J25
        open("Token and status")
        awaitText("Status: not configured")
        field(0).performTextReplacement("123456789:AAFatlasTokenValue")
        tap("Save token")
        // Only hasToken is checked, so the token itself is never read back.
        awaitServer({ getTelegram("atlas") }) { it.hasToken }
        // Reopened so the screen shows the status after the token was saved.
        action("Token and status")
        awaitText("Status: running")
        tap("Stop")
        awaitText("Status: stopped")
        tap("Restart")
        awaitText("Status: running")
        // back returns to the actions screen, where action finds the next row.
        back()
        action("Users allowed to talk")
        awaitText("All users allowed")
        // The field holds a new entry; + Add moves it into the list before Save joins it.
        field(0).performTextReplacement("4242")
        tap("+ Add")
        tap("Save")
        awaitServer({ getTelegramAllowlist("atlas") }) { it.users == "4242" }
        action("Answer in groups", key = "telegram/telegram-groups")
        awaitText("Answer in Telegram groups")
        // toggle with no label hits the screen's only switch, which saves and leaves.
        toggle()
        awaitServer({ getTelegramGroups("atlas") }) { it.open }
    }

    @Test fun whatsappStoppedLinkedByQrAllowlistAndGroups() { // J26
        open("Start, stop or pair")
        awaitText("pareado ✅")
        tap("Stop")
        awaitText("disconnected")
        tap("Link (QR)")
        // The QR text shown must equal the one the server reports once it has one.
        awaitText(awaitServer({ getQrCode("atlas") }) { it.qrCode != null }.qrCode!!)
        back()
        action("Numbers allowed to talk")
        awaitText("All numbers allowed")
        field(0).performTextReplacement("+15550123")
        tap("+ Add")
        tap("Save")
        awaitServer({ getAllowlist("atlas") }) { it.numbers == "+15550123" }
        action("Answer in groups")
        awaitText("Group Chat Policy")
        toggle()
        awaitServer({ getGroups("atlas") }) { it.open }
    }

    @Test fun whatsappCloudSavesOnceItsFieldsAreFilled() { // J27
        open("Cloud API settings")
        awaitText("Phone number ID")
        toggle()
        // After enabling, Save stays disabled until all four fields are filled.
        compose.onNode(hasText("Save") and hasClickAction()).assertIsNotEnabled()
        fieldIn("Phone number ID").performTextReplacement("1098765")
        fieldIn("Access token").performTextReplacement("EAAG-token")
        fieldIn("App secret").performTextReplacement("s3cret")
        fieldIn("Verify token").performTextReplacement("verify-me")
        // Save lies below the visible part of the form, so it is scrolled into view first.
        scrollTo(hasText("Save"))
        tap("Save")
        val saved = awaitServer({ getWhatsAppCloud("atlas") }) { it.enabled }
        assertEquals("1098765", saved.phoneNumberId)
    }

    @Test fun emailIsSavedThenForwardedNow() { // J28
        open("Mailbox and forwarding")
        awaitText("IMAP server")
        toggle()
        fieldIn("Email address").performTextReplacement("atlas@example.com")
        fieldIn("Password").performTextReplacement("app-password")
        tap("Save")
        awaitServer({ getEmail("atlas") }) { it.enabled && it.hasPassword && it.emailAddress == "atlas@example.com" }
        action("Mailbox and forwarding")
        // Forwarding runs on the server, and the screen reports it with "emails forwarded".
        tap("Forward unseen emails now")
        awaitText("emails forwarded")
    }

    @Test fun aSocialProfileIsSavedAndCollectedIntoTheFeed() { // J29
        open("Accounts to follow")
        awaitText("@nasa")
        // The first editable node whose text holds "Add profile" is the new-profile field.
        compose.onAllNodes(hasSetTextAction() and hasText("Add profile", substring = true)).onFirst().performTextReplacement("@esa")
        tap("Add")
        tap("Save")
        // The new source is appended after the existing @nasa.
        awaitServer({ getForwardConfig("atlas") }) { it.channels["x"]?.sources == listOf("@nasa", "@esa") }
        action("Accounts to follow")
        awaitText("@esa")
        // Run now collects from the saved sources, so a post from the new profile shows.
        tap("Run now")
        awaitText("New post from @esa")
    }

    @Test fun feedShowsTheCollectedPosts() { // J30
        open("Collected posts")
        awaitText("A new image of the Moon is out.")
    }

    @Test fun sessionsAreReadDeletedClearedAndAWhatsappChatAnswered() { // J31
        open("Session files of every channel")
        // notes is not a WhatsApp session, so it opens as a transcript.
        tap("notes")
        awaitText("Note the plan for Friday")
        back()
        action("Session files of every channel")
        // Maria Souza is a WhatsApp session's display name, so that row opens as a chat.
        tap("Maria Souza")
        awaitText("Is the meeting still on?")
        field(0).performTextReplacement("Running 5 minutes late")
        tap("Send")
        // The sent text must be the file's last message on the server.
        awaitServer({ getSessionContent("atlas", "15550123.jsonl") }) { it.messages.last().content == "Running 5 minutes late" }
        back()
        action("Session files of every channel")
        awaitText("notes.jsonl")
        // The first Delete is the notes.jsonl row's, leaving only 15550123.jsonl.
        tap("Delete")
        dialogTap("Delete")
        awaitServer({ getSessions("atlas") }) { sessions -> sessions.sessions.map { it.name } == listOf("15550123.jsonl") }
        awaitNoText("notes.jsonl")
        // Clear all's dialog also confirms with Delete.
        tap("Clear all")
        dialogTap("Delete")
        awaitServer({ getSessions("atlas") }) { it.sessions.isEmpty() }
    }

    @Test fun hermesIsCheckedRebuiltAndContainersRecreated() { // J32
        open("Version, rebuild and recreate")
        awaitText("0.9.4")
        tap("Check for Updates")
        awaitText("atlas is up to date")
        tap("Update image")
        awaitText("Image rebuilt")
        scrollTo(hasText("Successfully tagged", substring = true))
        tap("Recreate this")
        awaitText("Container recreated")
        tap("Recreate all")
        awaitText("2/2 containers recreated")
        // Recreate all must leave the other agent, nova, running too.
        awaitServer({ getAgent("nova") }) { it.running }
    }

    @Test fun aShellCommandsOutputIsShown() { // J33
        open("Run a command in the angel")
        awaitText("Shell — atlas")
        field(0).performTextReplacement("hostname")
        tap("Run")
        // The stub answers hostname with angels-atlas.
        awaitText("angels-atlas")
    }

    @Test fun profileNameAndDescriptionSavedPhotoUploadedAndRemoved() { // J34
        open("Display name, description and photo")
        awaitText("Daily briefings and errands")
        field(0).performTextReplacement("Atlas Prime")
        field(1).performTextReplacement("Morning briefings")
        scrollTo(hasText("Save Changes"))
        tap("Save Changes")
        val profile = awaitServer({ getAgentProfile("atlas") }) { it.displayName == "Atlas Prime" }
        assertEquals("Morning briefings", profile.description)
        scrollTo(hasContentDescription("Change photo"))
        tap(hasContentDescription("Change photo"))
        // The picker gets the 1×1 PNG; the server then holds the photo as a JPEG data URL and a
        // local copy is written.
        answerPicker(Uri.parse("content://picked/image.png"))
        awaitText("Photo saved to server")
        awaitServer({ getAgentProfile("atlas") }) { it.photo?.startsWith("data:image/jpeg;base64,") == true }
        val local = File(context.filesDir, "profile/atlas/avatar.jpg")
        assertTrue(local.exists())
        scrollTo(hasText("Remove photo"))
        tap("Remove photo")
        awaitText("Photo removed from server")
        assertNull(awaitServer({ getAgentProfile("atlas") }) { it.photo == null }.photo)
        // Removing clears both the server photo and the local file.
        assertFalse(local.exists())
    }

    @Test fun wallpaperSetGloballyIsDrawnInTheChatAndRemovedFromTheAgentsActions() { // J35
        launch()
        // This test starts from Settings, not from the actions screen.
        tap(hasContentDescription("Settings"))
        scrollTo(hasText("Background of every chat"))
        tap("Background of every chat")
        awaitText("No wallpaper")
        tap("Choose Image")
        answerPicker(Uri.parse("content://picked/image.png"))
        awaitUntil { exists(hasContentDescription("Wallpaper preview")) }
        tap(hasText("Fit"))
        val sliders = SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)
        scrollTo(sliders)
        // The first slider is alpha, set to 0.5; the last, once scrolled to, is blur, set to 12.
        compose.onAllNodes(sliders)[0].performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        scrollTo(hasText("Remove Wallpaper"))
        compose.onAllNodes(sliders).onLast().performSemanticsAction(SemanticsActions.SetProgress) { it(12f) }
        val settings = Settings(context)
        // The values are already stored, without a Save tap.
        assertEquals(listOf("fit", 0.5f, 12f), listOf(settings.wallpaperFit, settings.chatWallpaperAlpha, settings.chatWallpaperBlur))
        back()
        // lowest picks the bottom Angels entry, which sits under the navigation bar.
        tap("Angels", lowest = true)
        // A plain tap on the row opens the agent's chat, where the wallpaper is drawn.
        tap(hasText("atlas") and SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick))
        awaitUntil { exists(hasContentDescription("Wallpaper")) }
        // The last session's history is in: leaving earlier, its late arrival would reopen the chat.
        awaitText("Lovely sunrise!")
        back()
        longPress("atlas")
        action("Background of this chat")
        awaitUntil { exists(hasContentDescription("Wallpaper preview")) }
        scrollTo(hasText("Remove Wallpaper"))
        tap("Remove Wallpaper")
        awaitText("No wallpaper")
        // Removing from this chat's screen clears the global wallpaper setting and deletes its
        // file.
        assertEquals("", settings.chatWallpaper)
        assertFalse(File(context.filesDir, "wallpaper/chat_wallpaper.jpg").exists())
    }

}
