package com.melbetor.angels.feature.secretary

/**
 * Default content type for lazy list items: always null.
 */
object NoContentType : (Any?) -> Any? {
    /**
     * Every item gets null, so all items share one content type.
     */
    override fun invoke(item: Any?) = null
}
