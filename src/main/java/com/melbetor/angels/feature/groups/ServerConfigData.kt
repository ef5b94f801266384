/*
 * Bundles a server URL with an API key, compared by value as a data class.
 */
package com.melbetor.angels.feature.groups

internal data class ServerConfigData(val url: String, val apiKey: String)
