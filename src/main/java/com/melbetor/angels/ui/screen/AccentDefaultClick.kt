package com.melbetor.angels.ui.screen

/** No-op click for the Accent color row. */
object AccentDefaultClick : () -> Unit {
    /**
     * Stateless singleton: every use shares one instance that does nothing.
     */
    override fun invoke() { /* no action */ }
}
