/*
 * One entry within a CodingPermission, with its id, name and kind all kept as plain strings.
 */
package com.melbetor.angels.feature.coding

internal data class CodingPermissionOption(val id: String, val name: String, val kind: String)
