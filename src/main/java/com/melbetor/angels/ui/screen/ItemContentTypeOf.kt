package com.melbetor.angels.ui.screen

/** Maps a list index to the content type of the item at that index. */
internal inline fun <T> itemContentTypeOf(items: List<T>, crossinline contentType: (T) -> Any?): (Int) -> Any? = { index -> contentType(items[index]) }
