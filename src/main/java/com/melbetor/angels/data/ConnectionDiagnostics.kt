/*
 * Turns typed server addresses into base URLs and classifies connection failures into user-facing
 * ConnectionIssue values. normalizeBaseUrl validates input and returns a Result. The from function
 * walks an error's cause chain and returns the first match in a fixed priority: HTTP status, bad
 * reply, bad argument, DNS, routing, timeout, refusal, TLS, then a generic fallback. Several of
 * its branches depend on isLikelyTailscaleAddress, so the same failure gets Tailscale wording for
 * hosts that look like tailnet addresses.
 */
package com.melbetor.angels.data

import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.URI
import java.net.UnknownHostException
import java.util.Locale
import javax.net.ssl.SSLException
import kotlinx.serialization.SerializationException
import retrofit2.HttpException

object ConnectionDiagnostics {

    /**
     * Every failure is returned as a Result failure instead of being thrown, including each
     * require's IllegalArgumentException and the URI constructor's URISyntaxException.
     */
    fun normalizeBaseUrl(rawUrl: String): Result<String> = runCatching {
        val trimmed = rawUrl.trim().trimEnd('/')
        require(trimmed.isNotBlank() && trimmed != "https:" && trimmed != "http:") {
            "Enter the server address"
        }
        val candidate = if (trimmed.startsWith("http://", ignoreCase = true) ||
            trimmed.startsWith("https://", ignoreCase = true)
        ) {
            trimmed
        } else {
            "https://$trimmed"
        }
        val uri = URI(candidate)
        require(uri.scheme.equals("http", ignoreCase = true) || uri.scheme.equals("https", ignoreCase = true)) {
            "The address must start with http:// or https://"
        }
        require(!uri.host.isNullOrBlank()) { "Enter a valid server address" }
        require(uri.userInfo == null && uri.query == null && uri.fragment == null) {
            "Use only the server address, without credentials, query, or fragment"
        }
        candidate.trimEnd('/').removeSuffix("/api")
    }

    fun isLikelyTailscaleAddress(serverUrl: String): Boolean {
        // A parse failure or a missing host yields an empty host, which fails every check below
        // and returns false.
        val host = runCatching {
            URI(if (serverUrl.contains("://")) serverUrl else "https://$serverUrl").host.orEmpty()
        }.getOrDefault("").lowercase(Locale.ROOT)
        if (host.endsWith(".ts.net")) return true
        // Single-label names such as "nas" count as Tailscale. The colon test excludes IPv6 hosts,
        // which URI reports with their colons.
        if (host.isNotBlank() && !host.contains('.') && !host.contains(':')) return true

        // Tailscale assigns addresses from the 100.64.0.0/10 range.
        val octets = host.split('.').mapNotNull { it.toIntOrNull() }
        return octets.size == 4 &&
            octets[0] == 100 &&
            octets[1] in 64..127
    }

    fun from(error: Throwable, serverUrl: String): ConnectionIssue {
        // The list runs from the thrown error through each nested cause, so a match anywhere in
        // the chain counts.
        val causes = generateSequence(error) { it.cause }.toList()
        val tailscale = isLikelyTailscaleAddress(serverUrl)
        // An HTTP status outranks every other cause. These issues leave isTailscale at its default
        // of false.
        val http = causes.filterIsInstance<HttpException>().firstOrNull()
        if (http != null) {
            // Example: a 502 reply becomes SERVER with "HTTP 502" in its message. A 400 also gets
            // SERVER, but with the "Connection rejected" title.
            return when (http.code()) {
                401 -> ConnectionIssue(
                    ConnectionIssueKind.UNAUTHORIZED,
                    "Access key rejected",
                    "Check the API key or pair this device again.",
                )

                403 -> ConnectionIssue(
                    ConnectionIssueKind.FORBIDDEN,
                    "Access not allowed",
                    "This key does not have permission to use the server.",
                )

                404 -> ConnectionIssue(
                    ConnectionIssueKind.NOT_FOUND,
                    "Melbetor API not found",
                    "Check the server address. Use the base address without /api at the end.",
                )

                in 500..599 -> ConnectionIssue(
                    ConnectionIssueKind.SERVER,
                    "Melbetor server error",
                    "The server answered with HTTP ${http.code()}. Try again shortly.",
                )

                else -> ConnectionIssue(
                    ConnectionIssueKind.SERVER,
                    "Connection rejected",
                    "The server answered with HTTP ${http.code()}.",
                )
            }
        }

        // SerializationException is an IllegalArgumentException: a bad reply, not a bad address.
        if (causes.any { it is SerializationException }) {
            return ConnectionIssue(
                ConnectionIssueKind.INVALID_RESPONSE,
                "Unexpected server response",
                "This address answered, but it does not look like a compatible Melbetor API.",
                isTailscale = tailscale,
            )
        }

        // The message of the first IllegalArgumentException becomes the user text.
        // normalizeBaseUrl's require failures are this type, so their messages would show verbatim
        // here.
        if (causes.any { it is IllegalArgumentException }) {
            return ConnectionIssue(
                ConnectionIssueKind.INVALID_URL,
                "Invalid server address",
                causes.filterIsInstance<IllegalArgumentException>().first().message
                    ?: "Enter a complete http:// or https:// address.",
                isTailscale = tailscale,
            )
        }

        // These four checks run in order, so the earliest wins when a chain holds several of these
        // exceptions. Each one switches to kind TAILSCALE for tailnet-looking hosts.
        if (causes.any { it is UnknownHostException }) {
            return if (tailscale) tailscaleIssue(
                "Tailscale server not found",
                "Open Tailscale, sign in to the same tailnet as the server, and make sure the VPN is connected.",
            ) else ConnectionIssue(
                ConnectionIssueKind.DNS,
                "Server name not found",
                "Check the address and your internet or DNS connection.",
            )
        }

        if (causes.any { it is NoRouteToHostException }) {
            return if (tailscale) tailscaleIssue(
                "No Tailscale route",
                "Connect Tailscale on this phone and confirm that the server device is online.",
            ) else ConnectionIssue(
                ConnectionIssueKind.NETWORK,
                "No route to the server",
                "Check Wi-Fi or mobile data and try again.",
            )
        }

        if (causes.any { it is SocketTimeoutException }) {
            return if (tailscale) tailscaleIssue(
                "Tailscale connection timed out",
                "Confirm that Tailscale is connected and that the Melbetor server is online.",
            ) else ConnectionIssue(
                ConnectionIssueKind.TIMEOUT,
                "Server took too long to respond",
                "Check the network and whether Melbetor is running, then try again.",
            )
        }

        if (causes.any { it is ConnectException }) {
            return if (tailscale) tailscaleIssue(
                "Melbetor is not answering",
                "Tailscale can see the address, but the Melbetor service or port may be stopped.",
            ) else ConnectionIssue(
                ConnectionIssueKind.REFUSED,
                "Connection refused",
                "The device is reachable, but the Melbetor service or port is not accepting connections.",
            )
        }

        // TLS failures keep kind TLS even for tailnet hosts and only carry the flag.
        if (causes.any { it is SSLException }) {
            return ConnectionIssue(
                ConnectionIssueKind.TLS,
                "Secure connection failed",
                "Check the HTTPS certificate. For a local server, use its exact Tailscale HTTPS URL or the configured http:// address.",
                isTailscale = tailscale,
            )
        }

        // When nothing matched, the raw error message is shown if it has text, otherwise a generic
        // hint.
        return ConnectionIssue(
            ConnectionIssueKind.NETWORK,
            "Could not connect",
            error.message?.takeIf { it.isNotBlank() }
                ?: "Check the server and network, then try again.",
            isTailscale = tailscale,
        )
    }

    /**
     * Sets kind TAILSCALE and isTailscale to true for the four network branches that call it.
     */
    private fun tailscaleIssue(title: String, message: String) = ConnectionIssue(
        ConnectionIssueKind.TAILSCALE,
        title,
        message,
        isTailscale = true,
    )
}
