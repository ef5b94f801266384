/*
 * These tests drive MainActivity end to end through Compose test helpers against the server set up
 * by AppTest. They cover agent chat with history, receipts, slash commands, attachments, copy and
 * reply, markdown tables, sessions and app-action intents, plus notes, workspace files, groups,
 * coding prompts, messenger accounts and chats, secretary replies and Back navigation across every
 * tab. The private helpers poll for a node, click its first match and wait for idle, so each step
 * sees the recomposed screen. Many tests also read server state through repo inside runBlocking,
 * to prove the change reached the server and not only the UI.
 */
package com.melbetor.angels.app

import android.app.Notification
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.melbetor.angels.AppTest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * J36–J49 from MainActivity against the stand-in, which seeds the agents atlas (with a chat session
 * holding a photo) and nova, a saved note, workspace files, the group "Ops room", a messenger chat
 * "Maria Souza" with a pending secretary reply, and "Notes to self" with a failed message.
 */
@Config(qualifiers = "w320dp-h1600dp") // tall for every row; wider, a dialog with a labelled text field never gets idle here
class ChatAndTabsTest : AppTest() {
    /**
     * Uses onAllNodes rather than onNode, so zero or several matches never throw while polling.
     * awaitUntil keeps checking until at least one node matches.
     */
    private fun awaitNode(matcher: SemanticsMatcher) = awaitUntil { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Waits for the node, clicks only the first of possibly several matches, then waits for idle
     * so the next assertion sees the UI after the click.
     */
    private fun clickNode(matcher: SemanticsMatcher) {
        awaitNode(matcher)
        compose.onAllNodes(matcher).onFirst().performClick()
        compose.waitForIdle()
    }

    private fun clickIcon(description: String) = clickNode(hasContentDescription(description))

    private fun clickExact(text: String) = clickNode(hasText(text))

    /**
     * The field index counts every node with a set-text action in tree order. The default 0 is the
     * screen's first editable field, and J48 passes 1 to reach the steer field.
     */
    private fun type(text: String, field: Int = 0) = compose.onAllNodes(hasSetTextAction())[field].performTextInput(text)

    /**
     * Relies on the chat input being the first editable field and on a node described "Send".
     */
    private fun send(text: String) {
        type(text)
        clickIcon("Send")
    }

    /** Opens atlas's chat from the agent list; its last session loads. */
    private fun openChat() {
        // Starts the app already paired, opens the first agent, and waits for the last line of its
        // seeded session, so the history has loaded before any test step runs.
        launch()
        click("atlas")
        awaitText("Lovely sunrise! I saved it to your photos.")
    }

    /** Answers the file picker the app has just opened with content://picked/dot.png. */
    private fun pickDot() {
        // Registers Picked under the authority "picked", which must match the host of the URI on
        // the next line, or the resolver cannot reach the provider when the app reads the pick.
        Robolectric.setupContentProvider(Picked::class.java, "picked")
        answerPicker(Uri.parse("content://picked/dot.png"))
    }

    @Test fun chatHistoryLoadsAReplyArrivesWithItsReceiptAndOffScreenANotification() { // J36
        openChat()
        // The attached photo shows as an image whose content description is its file name.
        awaitNode(hasContentDescription("sunrise.png")) // drawn from api/files
        send("Is the sync still at five?")
        awaitText("You said: “Is the sync still at five?”")
        // The receipt mark must appear alongside the echoed reply.
        awaitText("✅")

        // Unlike send, this clicks without waiting for idle and goes back at once, so the reply
        // lands while the chat is closed and must surface as a notification titled with the
        // agent's name.
        type("Remind me at six")
        compose.onNode(hasContentDescription("Send")).performClick()
        back() // the reply is still on its way
        awaitText("Saved messages")
        val notifications = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // Scans every notification on the shadow manager, because other notifications may also be
        // posted.
        awaitUntil { notifications.allNotifications.any { it.extras.getCharSequence(Notification.EXTRA_TITLE) == "💬 atlas" } }
    }

    @Test fun slashCommandsAreAnsweredInTheChat() { // J37
        openChat()
        send("/model")
        awaitText("claude-sonnet-4")
        send("/logs 5")
        awaitText("Angel Logs")
        send("/clear")
        awaitText("Chat history cleared.")
        // /clear must also drop the loaded history from the screen, not only print its
        // confirmation.
        awaitNoText("Lovely sunrise!")
    }

    @Test fun aPickedFileIsUploadedAndDrawnInTheMessage() { // J38
        openChat()
        clickIcon("Attach")
        pickDot()
        awaitText("dot.png")
        send("a dot")
        // The reply names one received file, and the message then draws it as an image described
        // by its name.
        awaitText("I received 1 file: dot.png.")
        awaitNode(hasContentDescription("dot.png"))
    }

    @Test fun aMessageIsCopiedAndRepliedToAndItsMarkdownDrawn() { // J39
        openChat()
        val drawn = "Good morning! You have a dentist call at 15:00 and a sync at 17:00." // without the ** markers
        // Scrolls the message list until the seeded greeting is composed, so it can be clicked.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(drawn))
        clickExact(drawn)
        clickExact("Copy")
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("Good morning! You have a **dentist call at 15:00** and a sync at 17:00.", clipboard.primaryClip!!.getItemAt(0).text.toString())

        // Clicking a message opens its actions. The first Reply is cancelled to check that the
        // strip goes away, and the second is kept for the sent reply.
        clickExact(drawn)
        clickExact("Reply")
        clickIcon("Cancel") // the strip's ✕
        awaitNoText("Replying to atlas")
        clickExact(drawn)
        clickExact("Reply")
        awaitText("Replying to atlas")
        send("Thanks")
        // Matches only the tail of the echoed reply, which carries a quote mark and an opening
        // parenthesis after "Thanks".
        awaitText("Thanks” (")
        awaitNode(hasText("Good morning! You have a dentist call at 15:00 and a syn")) // the quote, drawn
        // Sends a two-row markdown table whose first column holds "a" and "cccccccc", very
        // different widths.
        send("| a | bbbbbb |\n| cccccccc | d |")
        awaitNode(hasText("cccccccc"))
        // The unmerged tree is needed to reach individual cells, which the merged tree may fold
        // into one node.
        fun left(cell: String) = compose.onAllNodes(hasText(cell), useUnmergedTree = true)[0].getBoundsInRoot().left
        // Cells of the second column, "bbbbbb" in row one and "d" in row two, must start at the
        // same x even though the first-column cells differ in width.
        assertEquals(left("bbbbbb"), left("d")) // a table's columns line up
    }

    @Test fun aNewChatStartsEmptyAndTheSessionsListOpensAnOlderOne() { // J40
        openChat()
        // A new chat clears the visible history, and the Sessions list then reopens the older
        // session by its first message.
        clickIcon("New chat")
        awaitNoText("Lovely sunrise!")
        clickIcon("Sessions")
        awaitText("atlas — Chat Sessions")
        click("Good morning! What's on my schedule?")
        awaitText("Lovely sunrise! I saved it to your photos.")
        back()
        click("nova")
        // Switching to the other agent shows its own chat, which has no seeded messages.
        awaitNoText("Lovely sunrise!") // nova's own chat: empty
    }

    @Test fun aReplyCarryingAnAppActionStartsItsIntent() { // J41
        openChat()
        // Clears earlier starts so nextStartedActivity returns the one launched by the reply.
        shadowOf(context).clearNextStartedActivities()
        send("open https://example.com/docs")
        awaitText("You said: “open https://example.com/docs”")
        // The marker of the app action must never show in the rendered reply.
        assertFalse(has("-app~~"))
        val started = shadowOf(context).nextStartedActivity
        // An "open" reply starts ACTION_VIEW with the URL as data, and the "share" reply below
        // starts a chooser.
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://example.com/docs", started.dataString)
        send("share Hello there")
        awaitText("You said: “share Hello there”")
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(context).nextStartedActivity.action)
    }

    @Test fun aNoteIsSavedAndListed() { // J42
        launch()
        click("Saved messages")
        awaitText("Remember: passport renewal in March")
        type("Buy stamps")
        // Submits the note with the keyboard action instead of a button.
        compose.onNode(hasSetTextAction()).performImeAction()
        // The saved note must appear as non-editable text, so a match on the input still holding
        // "Buy stamps" does not count.
        awaitNode(hasText("Buy stamps") and !hasSetTextAction())
    }

    @Test fun theWorkspaceIsBrowsedAFileUploadedAFolderMadeAndDeleted() { // J43
        launch()
        clickIcon("Files")
        awaitText("notes.txt")
        click("docs")
        awaitText("welcome.md")
        clickIcon("Upload")
        pickDot()
        awaitText("dot.png")
        clickIcon("New Folder")
        type("drafts")
        clickExact("Create")
        // The dialog's field label disappearing shows the dialog closed before the folder name is
        // checked.
        awaitNoText("Folder name") // the dialog closed
        awaitText("drafts")
        clickIcon("Delete") // folders come first: drafts
        clickExact("Delete")
        awaitNoText("drafts")
        // The server's listing of docs holds only the uploaded file and the seeded one, so the
        // folder delete reached the server.
        assertEquals(listOf("dot.png", "welcome.md"), runBlocking { repo.listWorkspace("docs") }.getOrThrow().items.map { it.name })
    }

    @Test fun aGroupIsCreatedAndOneOpenedWhereAMessageGetsItsReplyThroughTheLongPoll() { // J44
        launch()
        click("Groups")
        awaitText("Ops room")
        clickIcon("Create group")
        type("Lab")
        clickExact("Create")
        awaitText("Lab")
        click("Ops room")
        awaitText("Morning! The briefing is in your inbox.")
        awaitText("# general")
        // The group reply comes back through the long poll without any refresh action in the test.
        send("Any alerts?")
        awaitText("Atlas here. You said: “Any alerts?”")
        server.stop() // the post fails: its text comes back to the input
        send("Still there?")
        awaitNode(hasSetTextAction() and hasText("Still there?"))
    }

    @Test fun aCodingPromptInAPickedFolderStreamsItsTurnAndItsRequestsAreAnswered() { // J45
        launch()
        click("Coding")
        awaitText("Claude Code")
        type("fix main.kt, then ask me")
        compose.onNode(hasContentDescription("Send")).performSemanticsAction(SemanticsActions.OnClick)
        // Sending without a folder opens the picker, and after a folder is chosen the second Send
        // sends the kept draft.
        click("projects") // no folder yet: the picker opens at the server's home and keeps the draft
        click("angels-app")
        awaitText("/home/angels/projects/angels-app")
        click("Use this folder")
        compose.onNode(hasContentDescription("Send")).performSemanticsAction(SemanticsActions.OnClick)
        awaitText("you asked: fix main.kt, then ask me")
        // The streamed turn shows a tool step with its path and status before any request asks for
        // input.
        awaitText("List /home/angels/projects/angels-app · completed")
        // Allow answers a permission request, and Accept answers the later question. Each reply
        // shows the turn going on.
        clickExact("Allow")
        awaitText("Write main.kt: done.")
        clickExact("Accept")
        awaitText("You chose to accept.")
        // Back from the coding tab returns to the agent list, marked by "Saved messages".
        back()
        awaitText("Saved messages")
    }

    @Test fun aWhatsAppAccountIsAddedLinkedByQrDisconnectedReconnectedAndDeleted() { // J46
        launch()
        click("Messenger")
        awaitText("Maria Souza")
        clickIcon("Add account")
        // Picks the provider inside the add dialog, because the same label may appear elsewhere on
        // screen.
        clickNode(hasText("WhatsApp") and hasAnyAncestor(isDialog()))
        clickExact("Add")
        awaitText("Scan with WhatsApp")
        awaitText("Linked") // the stand-in links on the fourth pairing poll
        click("Disconnect")
        awaitText("whatsapp · stopped")
        click("Reconnect")
        awaitText("whatsapp · connected")
        // The first Delete opens a confirmation, and onLast picks the confirmation's own Delete
        // button.
        clickExact("Delete")
        compose.onAllNodes(hasText("Delete")).onLast().performClick()
        awaitText("Search chats")
        // After the delete, the repository lists the seeded providers in this order.
        assertEquals(listOf("whatsapp", "local"), runBlocking { repo.getMessengerAccounts() }.getOrThrow().accounts.map { it.provider })
    }

    @Test fun chatsAreFilteredSearchedOpenedAnsweredRetriedAndANewOneMade() { // J47
        launch()
        click("Messenger")
        awaitText("Maria Souza")
        // The account chip toggles a filter: the first click hides the other account's chats, and
        // the second click shows them again.
        click("Local · connected")
        awaitNoText("Maria Souza")
        click("Local · connected")
        awaitText("Maria Souza")
        // Typing into the search field filters chats by title, so the seeded chat disappears until
        // the field is cleared.
        type("notes")
        awaitNoText("Maria Souza")
        compose.onNode(hasSetTextAction()).performTextClearance()
        click("Maria Souza")
        awaitText("Hi! Can you confirm tomorrow's meeting at 10?")
        awaitText("Today")
        send("Yes, see you at 10")
        // Checks the server, not the screen: the sent text is the chat's last message, and opening
        // the chat reset its unread count to zero.
        awaitUntil { runBlocking { repo.getMessengerMessages("chat1") }.getOrThrow().messages.last().text == "Yes, see you at 10" }
        awaitUntil { runBlocking { repo.getMessengerChats(null, null, null) }.getOrThrow().chats.first { it.title == "Maria Souza" }.unreadCount == 0 }
        back()
        click("Notes to self")
        awaitText("Not sent · tap to retry")
        // The failed message is clicked twice, and then the retry label must be gone.
        click("Draft: ask about the invoice")
        click("Draft: ask about the invoice")
        awaitNoText("retry")
        back()
        clickIcon("New chat")
        // Scoped to the dialog, because the chat list's search field also accepts text.
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("Groceries")
        clickExact("Create")
        awaitText("Message Groceries")
    }

    @Test fun aProposedReplyIsSteeredItsChatOpenedInMessengerThenEditedAndSent() { // J48
        launch()
        click("Secretary")
        awaitText("Hi! Can you confirm tomorrow's meeting at 10?")
        click("Steer")
        // Index 1 reaches the steer field, the second editable node on that screen.
        type("say room 4", 1)
        click("Rewrite the reply")
        awaitText("See you then (say room 4)")
        click("Open chat")
        awaitText("Message Maria Souza")
        // Two backs leave the messenger chat and then the tab. Reopening Secretary shows the
        // rewritten proposal kept.
        back()
        back()
        click("Secretary")
        awaitText("See you then (say room 4)")
        // Replaces the whole proposal before sending, so the server must hold exactly the edited
        // text.
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("Confirmed, room 4 at 10.")
        clickExact("Send")
        awaitText("No replies waiting for you")
        assertEquals("Confirmed, room 4 at 10.", runBlocking { repo.getMessengerMessages("chat1") }.getOrThrow().messages.last().text)
    }

    @Test fun everyTabHeaderIconAndOverlayIsReachedAndLeftWithBack() { // J49
        launch()
        awaitText("Saved messages")
        // Tab to tab, then Back returns to the agent list.
        click("Coding")
        awaitText("Claude Code")
        click("Messenger")
        awaitText("Search chats")
        click("Secretary")
        awaitText("Steer")
        back()
        awaitText("Saved messages")
        // Each tab, header icon and overlay: reached, then left with Back.
        val places = listOf(
            "Secretary" to "Steer", "Coding" to "Claude Code", "Messenger" to "Search chats",
            "Files" to "notes.txt", "Inbox" to "Saídas dos crons", "Crons" to "Crons dos anjos",
            "Saved messages" to "Remember: passport renewal", "Groups" to "Ops room",
        )
        for ((place, shown) in places) {
            // Files, Inbox and Crons are header icons found by content description. The other
            // places are tabs found by their text.
            if (place in listOf("Files", "Inbox", "Crons")) clickIcon(place) else click(place)
            awaitText(shown)
            back()
            awaitText("Saved messages")
        }
        // Settings holds a nested wallpaper screen. Each Back leaves one level: first to the
        // settings row, then to the agent list.
        clickIcon("Settings")
        click("Wallpaper")
        awaitText("Chat Wallpaper")
        back()
        awaitText("Background of every chat")
        back()
        awaitText("Saved messages")
    }

    /** A document provider holding one picked image, dot.png. */
    class Picked : ContentProvider() {
        /**
         * Holds one image: every query returns a single row with the name and the size of PNG,
         * whatever the URI or projection. Writes change nothing.
         */
        override fun onCreate() = true
        override fun getType(uri: Uri) = "image/png"
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf<Any>("dot.png", PNG.size)) }
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

}
