package com.melbetor.angels.ui.screen

/** Maps a list index to the key of the item at that index. */
internal inline fun <T> itemKeyOf(items: List<T>, crossinline key: (T) -> Any): (Int) -> Any = { index -> key(items[index]) }
