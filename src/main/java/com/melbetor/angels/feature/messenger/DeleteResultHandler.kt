/*
 * Calls onDeleted only when deleteAccount reports true; false is ignored.
 */
package com.melbetor.angels.feature.messenger

internal class DeleteResultHandler(private val onDeleted: () -> Unit) : (Boolean) -> Unit {
    override fun invoke(ok: Boolean) {
        if (ok) onDeleted()
    }
}
