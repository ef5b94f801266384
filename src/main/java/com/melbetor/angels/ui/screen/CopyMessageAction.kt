/*
 * Builds a per-message handler that puts the message's content on the system clipboard as plain
 * text labelled "Message", then shows a short "Copied!" toast.
 */
package com.melbetor.angels.ui.screen

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import com.melbetor.angels.data.ChatMessage

internal fun copyMessageAction(context: Context): (ChatMessage) -> Unit = { msg ->
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("Message", msg.content))
    Toast.makeText(context, "Copied!", Toast.LENGTH_SHORT).show()
}
