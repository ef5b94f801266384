/*
 * Holds a classified connection failure; displayMessage stacks the title above the message.
 */
package com.melbetor.angels.data

data class ConnectionIssue(
    val kind: ConnectionIssueKind,
    val title: String,
    val message: String,
    val isTailscale: Boolean = false,
) {
    val displayMessage: String get() = "$title\n$message"
}
