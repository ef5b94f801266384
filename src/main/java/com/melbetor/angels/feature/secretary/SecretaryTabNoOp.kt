package com.melbetor.angels.feature.secretary

/** A no-op `() -> Unit` callback. */
internal object SecretaryTabNoOp : () -> Unit {
    /**
     * An object, so every use shares one instance with stable equality.
     */
    override fun invoke() {
        // Intentionally empty.
    }
}
