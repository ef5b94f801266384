/*
 * Records a tool entry's id, title and status, all kept as plain strings.
 */
package com.melbetor.angels.feature.coding

internal data class CodingTool(val id: String, val title: String, val status: String)
