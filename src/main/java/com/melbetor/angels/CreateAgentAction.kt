/*
 * Callable run when the agent creation form is submitted: it passes all six form values to the
 * view model, closes the creation sheet, and selects the new agent.
 */
package com.melbetor.angels

import androidx.compose.runtime.MutableState

import com.melbetor.angels.data.Agent
import com.melbetor.angels.viewmodel.AgentViewModel

internal class CreateAgentAction(
    private val viewModel: AgentViewModel,
    private val showCreateSheet: MutableState<Boolean>,
    private val selectedAgent: MutableState<Agent?>
) : (String, String?, Boolean, Boolean, Boolean, String) -> Unit {
    override fun invoke(
        name: String,
        importFrom: String?,
        importSkills: Boolean,
        whatsapp: Boolean,
        telegram: Boolean,
        telegramToken: String
    ) {
        viewModel.createAgent(name, importFrom, importSkills, whatsapp, telegram, telegramToken)
        showCreateSheet.value = false
        // The selected Agent is built here from the given name plus fixed field values, not read
        // back from the view model.
        selectedAgent.value =
            Agent(name, "created", false, "—", "—", false, "whatsapp", "", "en", "", "", "angel")
    }
}
