package com.melbetor.angels.ui.sub

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melbetor.angels.data.ModelRequest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/** Agent sub-screens that read and save one piece of the agent's configuration (J16–J24). */
@RunWith(AndroidJUnit4::class)
class AgentConfigScreensTest : SubScreenTestBase() {
    private fun field(index: Int) = rule.onAllNodes(hasSetTextAction())[index]

    @Test fun logsShowTheAgentsLogTail() { // J16
        runBlocking { repo.putModel("atlas", ModelRequest("openai", "gpt-4o")) }
        open("logs")
        await("[atlas] model updated")
        click("A+")
        await("[atlas] container started")
    }

    @Test fun modelProviderIsPickedAndSaved() { // J17
        open("model")
        await("anthropic/claude-sonnet-4")
        click("openrouter")
        click("openai")
        click("Save")
        val model = awaitServer({ getModel("atlas") }) { it.provider == "openai" }
        assertEquals("anthropic/claude-sonnet-4", model.model)
    }

    @Test fun aToolsetSwitchedOffIsDisabledOnTheServer() { // J18
        open("tools")
        await("Terminal")
        rule.onAllNodes(isToggleable())[1].tap()
        awaitServer({ getTools("atlas") }) { it.disabledToolsets == listOf("terminal") }
    }

    @Test fun permissionsAreEditedAndSaved() { // J19
        open("permissions")
        await("Admins")
        field(0).performTextReplacement("5511999, 5511888")
        click("Save")
        awaitServer({ getPermissions("atlas") }) { it.admin == listOf("5511999", "5511888") }
    }

    @Test fun envIsLoadedEditedAndSaved() { // J20
        open("env")
        await("AGENT_NAME=atlas")
        field(0).performTextReplacement("AGENT_NAME=atlas\nTZ=Europe/Lisbon\n")
        click("Save")
        awaitServer({ getEnv("atlas") }) { it.content.contains("TZ=Europe/Lisbon") }
    }

    @Test fun cronsArePausedCreatedAndDeleted() { // J21
        open("crons")
        await("Morning briefing")
        click("Pause")
        awaitServer({ getCrons("atlas") }) { it.crons.single().enabled == false }
        await("Resume")
        click("+ New")
        val form = rule.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog()))
        form[0].performTextReplacement("Nightly digest")
        form[1].performTextReplacement("0 22 * * *")
        form[2].performTextReplacement("Sum up the day")
        dialogButton("Create").tap()
        await("Nightly digest")
        rule.onAllNodesWithText("Delete")[0].tap()
        dialogButton("Delete").tap()
        awaitGone("Morning briefing")
        assertEquals(listOf("Nightly digest"), awaitServer({ getCrons("atlas") }) { it.crons.size == 1 }.crons.map { it.name })
    }

    @Test fun tasksAreEnqueuedAndCancelled() { // J22
        open("queue")
        await("Call the dentist at 15:00")
        click("+ Enqueue")
        rule.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog())).onLast().performTextReplacement("Water the plants")
        dialogButton("Send").tap()
        await("Water the plants")
        rule.onAllNodesWithText("Cancel")[0].tap()
        awaitGone("Call the dentist")
        awaitServer({ getQueue("atlas") }) { queue -> queue.tasks.map { it.payload } == listOf("Water the plants") }
    }

    @Test fun aPresetIsAppliedAfterConfirmingAndANewOneCreated() { // J23
        open("persona")
        await("Concierge")
        rule.onAllNodesWithText("Apply")[1].tap()
        dialogButton("Apply").tap()
        awaitServer({ getAgent("atlas") }) { it.persona == "Concierge" }
        open("persona")
        await("+ New preset")
        click("+ New preset")
        field(0).performTextReplacement("Reviewer")
        field(1).performTextReplacement("Reviews pull requests")
        rule.onNodeWithText("Create").tap()
        awaitServer({ getPersonas() }) { personas -> personas.en.any { it.name == "Reviewer" } }
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Reviews pull requests"))
    }

    @Test fun mediaProviderAndAutoSpeechAreSaved() { // J24
        open("media")
        await("Download timeout (s)")
        rule.onNodeWithText("local").tap()
        click("whisper")
        rule.onAllNodes(isToggleable())[1].tap()
        click("Save")
        val media = awaitServer({ getMedia("atlas") }) { it.sttProvider == "whisper" }
        assertEquals("true", media.autoTts)
    }
}
