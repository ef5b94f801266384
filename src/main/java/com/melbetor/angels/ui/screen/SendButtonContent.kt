/*
 * Draws the inner row of the reply button as a composable that receives the button's RowScope but
 * does not use it. The replyLoading flag is read on every composition, so setting it swaps the
 * spinner and the icon.
 */
package com.melbetor.angels.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbetor.angels.ui.theme.White

/**
 * Content of the reply "Send" button: a spinner while a reply is in flight,
 * otherwise the send icon.
 */
internal class SendButtonContent(
    private val replyLoading: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(button: RowScope) {
        if (replyLoading.value) {
            // The spinner and the icon share the 14.dp size, so the label does not shift when the
            // state changes.
            CircularProgressIndicator(
                modifier = Modifier.size(14.dp),
                color = White,
                strokeWidth = 2.dp
            )
        } else {
            Icon(
                imageVector = Icons.Filled.Send,
                contentDescription = null,
                modifier = Modifier.size(14.dp)
            )
        }
        // The spacer and label sit outside the if, so "Send" shows in both states.
        Spacer(Modifier.width(4.dp))
        Text("Send", fontSize = 13.sp)
    }
}
