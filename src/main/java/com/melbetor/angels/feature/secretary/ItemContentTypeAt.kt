package com.melbetor.angels.feature.secretary

/**
 * Maps a lazy list index to the content type of the item at that position in [items].
 */

class ItemContentTypeAt(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    /**
     * The index must be within items, or the lookup throws.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
