/*
 * Maps every input to null, so passing it as a list's content type puts all items in one type.
 */
package com.melbetor.angels.ui.screen.subscreens

// Default content type for list items: always null
object SessionsItemNoContentType : (Any?) -> Nothing? {
    /**
     * The argument is ignored, so every item gets the same null result.
     */
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
