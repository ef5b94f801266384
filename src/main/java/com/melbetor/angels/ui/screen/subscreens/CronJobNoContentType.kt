package com.melbetor.angels.ui.screen.subscreens

// List items carry no content type.
internal object CronJobNoContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all items are treated alike.
     */
    override fun invoke(item: Any?): Nothing? = null
}
