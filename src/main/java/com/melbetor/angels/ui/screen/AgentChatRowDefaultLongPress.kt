/*
 * Holds one shared do-nothing function object, visible only in this file.
 */
package com.melbetor.angels.ui.screen

/**
 * A single stateless instance for an action that does nothing.
 */
private object AgentChatRowDefaultLongPress : () -> Unit {
    override fun invoke() {}
}
