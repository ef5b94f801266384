package com.melbetor.angels.feature.coding

/**
 * Private at top level, so only code in this file can use it.
 */
private data class CodingElicitation(val requestId: String, val message: String)
