/*
 * Callable that shows the workspace by setting the shared flag to true.
 */
package com.melbetor.angels

import androidx.compose.runtime.MutableState

internal class OpenWorkspaceAlt(
    private val showWorkspace: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showWorkspace.value = true
    }
}
