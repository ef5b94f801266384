/*
 * Request and response bodies for the server's shell calls: start a session, run one command, send
 * input to a running session, poll its output and stop it. Every response field has a default, so
 * a missing success reads as false and a missing exit_code stays null. Request fields have no
 * defaults, so each one must be given when a request is built.
 */
package com.melbetor.angels.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ── Shell types ─────────────────────────────────────────────────────
@Serializable
data class ShellStartResponse(
    val success: Boolean = false,
    @SerialName("session_id") val sessionId: String = "",
    val error: String = "",
)

@Serializable
data class ShellExecRequest(val command: String)

@Serializable
data class ShellExecResponse(
    val success: Boolean = false,
    val output: String = "",
    @SerialName("exit_code") val exitCode: Int? = null,
    val error: String = "",
)

@Serializable
data class ShellInputRequest(
    @SerialName("session_id") val sessionId: String,
    val input: String,
)

@Serializable
data class ShellPollRequest(@SerialName("session_id") val sessionId: String)

@Serializable
data class ShellPollResponse(
    val success: Boolean = false,
    val output: String = "",
    val running: Boolean = false,
    val error: String = "",
)

@Serializable
data class ShellStopRequest(@SerialName("session_id") val sessionId: String)
