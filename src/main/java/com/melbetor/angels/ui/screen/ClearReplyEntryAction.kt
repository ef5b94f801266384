/*
 * Clears the reply target by setting the shared replyEntry state to null.
 */
package com.melbetor.angels.ui.screen

import androidx.compose.runtime.MutableState

internal class ClearReplyEntryAction(
    private val replyEntry: MutableState<InboxEntry?>
) : () -> Unit {
    override fun invoke() {
        replyEntry.value = null
    }
}
