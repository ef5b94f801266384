/*
 * Each instance is bound to one provider value and selects it when invoked.
 */
package com.melbetor.angels.feature.messenger

import androidx.compose.runtime.MutableState

internal class AddAccountDialogProviderSelect(
    private val value: String,
    private val providerState: MutableState<String>,
) : () -> Unit {
    override fun invoke() { providerState.value = value }
}
