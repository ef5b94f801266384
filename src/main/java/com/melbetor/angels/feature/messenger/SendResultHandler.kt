package com.melbetor.angels.feature.messenger

import androidx.compose.runtime.MutableState

// Result of sendMessage: clears the sending flag and puts the text back if the send failed.
internal class SendResultHandler(
    private val text: String,
    private val sending: MutableState<Boolean>,
    private val composerText: MutableState<String>,
) : (Boolean) -> Unit {
    override fun invoke(ok: Boolean) {
        sending.value = false
        // On failure the trimmed text overwrites anything typed into the field after sending.
        if (!ok) composerText.value = text
    }
}
