package com.melbetor.angels.feature.coding

/**
 * Internal, so the list content and the screen can use it.
 */
internal data class CodingElicitation(val requestId: String, val message: String)
