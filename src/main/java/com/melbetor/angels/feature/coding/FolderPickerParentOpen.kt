package com.melbetor.angels.feature.coding

/** Opens the parent folder; does nothing at the root, where there is no parent. */
internal fun openParentFolder(parent: String?, onOpen: (String) -> Unit): () -> Unit = {
    if (parent != null) {
        // A null parent means the root, and then the click does nothing.
        onOpen(parent)
    }
}
