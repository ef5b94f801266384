package com.melbetor.angels.ui.sub

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Test
import org.junit.runner.RunWith

/** Channel, session, Hermes and shell sub-screens (J25–J33). */
@RunWith(AndroidJUnit4::class)
class AgentChannelScreensTest : SubScreenTestBase() {
    private fun field(index: Int) = rule.onAllNodes(hasSetTextAction())[index]
    private fun fieldLabelled(label: String) = rule.onNodeWithText(label)

    @Test fun telegramTokenIsSavedThenTheBotStopped() { // J25
        open("telegram")
        await("Status: not configured")
        field(0).performTextReplacement("123456789:AAFatlasTokenValue")
        click("Save token")
        awaitServer({ getTelegram("atlas") }) { it.hasToken }
        open("telegram")
        await("Status: running")
        click("Stop")
        await("Status: stopped", ticking = true)
    }

    @Test fun telegramAllowlistGetsAUser() { // J25
        open("telegram-allowlist")
        await("All users allowed")
        field(0).performTextReplacement("4242")
        click("+ Add")
        click("Save")
        awaitServer({ getTelegramAllowlist("atlas") }) { it.users == "4242" }
    }

    @Test fun telegramGroupsAreOpened() { // J25
        open("telegram-groups")
        await("Answer in Telegram groups")
        rule.onNode(isToggleable()).tap()
        awaitServer({ getTelegramGroups("atlas") }) { it.open }
    }

    @Test fun whatsappIsStoppedThenLinkedByQr() { // J26
        open("whatsapp-toggle")
        await("pareado ✅")
        click("Stop")
        await("disconnected", ticking = true)
        click("Link (QR)")
        await("2@", ticking = true)
        // The code shown is the one the bridge handed out.
        await(awaitServer({ getQrCode("atlas") }) { it.qrCode != null }.qrCode!!)
    }

    @Test fun whatsappAllowlistAndGroupsAreSaved() { // J26
        open("allowlist")
        await("All numbers allowed")
        field(0).performTextReplacement("+15550123")
        click("+ Add")
        click("Save")
        awaitServer({ getAllowlist("atlas") }) { it.numbers == "+15550123" }
        open("groups")
        await("Group Chat Policy")
        rule.onNode(isToggleable()).tap()
        awaitServer({ getGroups("atlas") }) { it.open }
    }

    @Test fun whatsappCloudPhoneNumberIsSaved() { // J27
        open("whatsapp-cloud")
        await("Phone number ID")
        fieldLabelled("Phone number ID").performTextReplacement("106540352")
        click("Save")
        awaitServer({ getWhatsAppCloud("atlas") }) { it.phoneNumberId == "106540352" }
    }

    @Test fun emailIsSavedThenForwardedNow() { // J28
        open("email")
        await("IMAP server")
        rule.onAllNodes(isToggleable())[0].tap()
        fieldLabelled("Email address").performTextReplacement("atlas@example.com")
        fieldLabelled("Password").performTextReplacement("app-password")
        fieldLabelled("Notify numbers (comma separated)").performTextReplacement("+15550100")
        click("Save")
        awaitServer({ getEmail("atlas") }) { it.enabled && it.hasPassword && it.emailAddress == "atlas@example.com" }
        open("email")
        await("blank keeps the saved one")
        click("Forward unseen emails now")
        await("emails forwarded")
    }

    @Test fun aSocialProfileIsSavedAndCollectedIntoTheFeed() { // J29
        open("social")
        await("@nasa")
        rule.onAllNodesWithText("Add profile")[0].performTextReplacement("@esa")
        rule.onAllNodesWithText("Add")[0].tap()
        click("Save")
        awaitServer({ getForwardConfig("atlas") }) { it.channels["x"]?.sources == listOf("@nasa", "@esa") }
        open("social")
        await("@esa")
        click("Run now")
        await("New post from @esa")
    }

    @Test fun feedShowsTheCollectedPosts() { // J30
        open("feed")
        await("A new image of the Moon is out.")
    }

    @Test fun aSessionFileIsReadThenDeleted() { // J31
        open("sessions")
        await("notes.jsonl")
        click("notes")
        await("Note the plan for Friday")
        rule.onNodeWithContentDescription("Back").tap()
        open("sessions")
        await("notes.jsonl")
        click("Delete")
        dialogButton("Delete").tap()
        awaitGone("notes.jsonl")
        awaitServer({ getSessions("atlas") }) { sessions -> sessions.sessions.map { it.name } == listOf("15550123.jsonl") }
    }

    @Test fun aWhatsappSessionIsReadAnsweredAndAllSessionsCleared() { // J31
        open("sessions")
        await("Maria Souza")
        click("Maria Souza")
        await("Is the meeting still on?")
        field(0).performTextReplacement("Running 5 minutes late")
        click("Send")
        awaitServer({ getSessionContent("atlas", "15550123.jsonl") }) { it.messages.last().content == "Running 5 minutes late" }
        rule.onNodeWithContentDescription("Back").tap()
        open("sessions")
        await("Maria Souza")
        click("Clear all")
        dialogButton("Delete").tap()
        awaitServer({ getSessions("atlas") }) { it.sessions.isEmpty() }
    }

    @Test fun hermesIsCheckedRebuiltAndTheContainerRecreated() { // J32
        open("update-hermes")
        await("0.9.4")
        rule.onNode(hasText("Check for Updates") and hasClickAction()).tap()
        await("atlas is up to date")
        click("Update image")
        await("Image rebuilt", ticking = true)
        click("Recreate this")
        await("Container recreated")
        rule.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText("Successfully tagged", substring = true))
    }

    @Test fun aShellCommandsOutputIsShown() { // J33
        open("shell")
        await("Shell — atlas")
        field(0).performTextReplacement("hostname")
        click("Run")
        await("angels-atlas")
    }
}
