package com.melbetor.angels.ui.screen.subscreens

import com.melbetor.angels.data.CronJob

// Maps a list index to the key of the item at that index.
internal class CronJobKeyAt(private val key: (CronJob) -> Any, private val items: List<CronJob>) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException from the list lookup.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
