/*
 * Callable click handler that asks the view model to run the Hermes update check for this name,
 * then sets the flag that shows its output.
 */
package com.melbetor.angels.ui.screen.subscreens

import androidx.compose.runtime.MutableState
import com.melbetor.angels.viewmodel.AgentViewModel

internal class HermesUpdateViewCheckAction(
    private val viewModel: AgentViewModel,
    private val name: String,
    private val showCheckOutput: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        viewModel.updateHermesCheck(name)
        showCheckOutput.value = true
    }
}
