/*
 * Gives callers a shared handler whose invocation has no effect.
 */
package com.melbetor.angels.feature.messenger

/**
 * Callback that does nothing when invoked; one shared instance.
 */
internal object MessengerTabNoOp : () -> Unit {
    override fun invoke() {}
}
