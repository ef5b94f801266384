/*
 * Groups a request id and title with its list of CodingPermissionOption entries.
 */
package com.melbetor.angels.feature.coding

internal data class CodingPermission(
  val requestId: String,
  val title: String,
  val options: List<CodingPermissionOption>,
)
