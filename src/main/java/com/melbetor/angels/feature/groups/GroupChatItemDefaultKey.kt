package com.melbetor.angels.feature.groups

// Default content type for list items: none.
class GroupChatItemDefaultKey : (Any?) -> Nothing? {
    /**
     * Returns null for every item, whatever its type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
