package com.melbetor.angels.feature.secretary

/**
 * Maps a lazy list index to the key of the item at that position in [items].
 */

class ItemKeyAt<T>(private val key: (T) -> Any, private val items: List<T>) : (Int) -> Any {
    /**
     * The index must be within items, or the lookup throws.
     */
    override fun invoke(index: Int) = key(items[index])
}
