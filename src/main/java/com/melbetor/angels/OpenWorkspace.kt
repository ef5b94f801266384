package com.melbetor.angels

import androidx.compose.runtime.MutableState

import kotlin.Unit
import kotlin.jvm.internal.Lambda

/**
 * Sets showWorkspace to true; calling it again while already true changes nothing.
 */
internal class OpenWorkspace(
    private val showWorkspace: MutableState<Boolean>
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        showWorkspace.value = true
    }
}
