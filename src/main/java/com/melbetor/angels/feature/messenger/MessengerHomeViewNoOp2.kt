/*
 * An empty callback: invoking it has no effect and returns nothing.
 */
package com.melbetor.angels.feature.messenger

internal object MessengerHomeViewNoOp2 : () -> Unit {
    override fun invoke() {}
}
