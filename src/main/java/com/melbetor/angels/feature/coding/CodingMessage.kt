/*
 * Holds one message as a numeric id, a CodingRole and its text.
 */
package com.melbetor.angels.feature.coding

internal data class CodingMessage(val id: Long, val role: CodingRole, val text: String)
