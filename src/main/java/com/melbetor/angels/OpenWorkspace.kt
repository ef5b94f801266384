/*
 * Callable that shows the workspace by setting its shared visibility flag to true.
 */
package com.melbetor.angels

import androidx.compose.runtime.MutableState

internal class OpenWorkspace(
    private val showWorkspace: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showWorkspace.value = true
    }
}
