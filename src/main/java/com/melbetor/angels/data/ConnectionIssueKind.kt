/*
 * Categories assigned by ConnectionDiagnostics.from, which uses DNS, TIMEOUT and REFUSED only for
 * non-Tailscale hosts.
 */
package com.melbetor.angels.data

enum class ConnectionIssueKind {
    TAILSCALE,
    DNS,
    TIMEOUT,
    REFUSED,
    UNAUTHORIZED,
    FORBIDDEN,
    NOT_FOUND,
    INVALID_URL,
    TLS,
    INVALID_RESPONSE,
    NETWORK,
    SERVER,
}
