package com.melbetor.angels.ui.screen

import com.melbetor.angels.data.ChatMessage

// Prefixes the reply text with a quoted, single-line snippet of the message being replied to.
private fun buildReplyMessage(text: String, replyTo: ChatMessage?): String {
    if (replyTo == null) return text
    val snippet = replyTo.content.take(60)
        .replace("\n", " ")
        .trim()
    return "> $snippet\n\n$text"
}

// Splits a trailing [[media]] ... [[/media]] block off the message content.
// Each non-blank line in the block is "filename|mimetype|artifactId|size".
private fun parseMediaBlock(content: String): Pair<String, List<ChatAttachment>> {
    val start = content.indexOf("[[media]]")
    if (start == -1) return content to emptyList()
    val end = content.indexOf("[[/media]]", start)
    // An unclosed block runs to the end of the content.
    val block = if (end == -1) {
        content.substring(start + "[[media]]".length)
    } else {
        content.substring(start + "[[media]]".length, end)
    }
    val attachments = block
        .split("\n")
        .mapNotNull { line ->
            val trimmed = line.trim()
            if (trimmed.isBlank()) return@mapNotNull null
            val parts = trimmed.split("|")
            // Lines with fewer than four fields are skipped, and fields beyond the fourth are
            // ignored.
            if (parts.size < 4) return@mapNotNull null
            val filename = parts[0]
            val mimetype = parts[1]
            val artifactId = parts[2]
            // An unparseable size becomes 0, which displays as "0 B".
            val size = parts.getOrNull(3)?.toLongOrNull() ?: 0L
            ChatAttachment(filename, mimetype, artifactId, size)
        }
    // Anything after the media block is dropped along with it. Only the text before the opening
    // marker is kept.
    val cleanedText = content.substring(0, start).trim()
    return cleanedText to attachments
}

private fun formatBytes(size: Long): String {
    if (size <= 0) return "0 B"
    val units = arrayOf("B", "KB", "MB", "GB")
    var value = size.toFloat()
    var index = 0
    while (value >= 1024f && index < units.size - 1) {
        value /= 1024f
        index += 1
    }
    // For example, 1536 shows as "1.5 KB" and 10240 as "10 KB". Bytes never get a decimal.
    val display = if (value >= 10f || index == 0) {
        value.toInt().toString()
    } else {
        "%.1f".format(value)
    }
    return "$display ${units[index]}"
}
