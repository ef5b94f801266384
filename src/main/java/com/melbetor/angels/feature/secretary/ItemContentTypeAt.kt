package com.melbetor.angels.feature.secretary

/**
 * Maps a lazy list index to the content type of the item at that position in [items].
 */

class ItemContentTypeAt<T>(private val contentType: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
    /**
     * The index must be within items, or the lookup throws.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
