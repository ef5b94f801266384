/*
 * Turns the view model's rebuild call into a no-argument callback bound to one name, forwarding
 * each invocation.
 */
package com.melbetor.angels.ui.screen.subscreens

import com.melbetor.angels.viewmodel.AgentViewModel

private class RebuildHermesAction(
    private val viewModel: AgentViewModel,
    private val name: String,
) : () -> Unit {
    override fun invoke() {
        viewModel.rebuildHermesImage(name)
    }
}
