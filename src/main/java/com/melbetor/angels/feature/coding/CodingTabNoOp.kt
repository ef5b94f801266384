package com.melbetor.angels.feature.coding

/** Callback that does nothing, for places that require one. */
internal val codingTabNoOp: () -> Unit = {}
