/*
 * Binds a fixed path into a no-argument action that opens it.
 */
package com.melbetor.angels.feature.coding

internal fun openFolder(onOpen: (String) -> Unit, path: String): () -> Unit = { onOpen(path) }
