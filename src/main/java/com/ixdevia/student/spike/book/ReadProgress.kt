/*
 * Works out which pages count as read from learning events, then turns that set into a
 * whole-number percentage of a page list.
 */
package com.ixdevia.student.spike.book

import com.ixdevia.student.spike.learn.engine.LearningEvent
import com.ixdevia.student.spike.learn.engine.PageEventV2

object ReadProgress {

    /**
     * Only page events with positive active time count, and repeated page ids collapse into one
     * entry.
     */
    fun readPages(events: List<LearningEvent>): Set<String> = events
                .filterIsInstance<PageEventV2>()
                .filter { it.activeMs > 0L }
                .map(PageEventV2::pageId)
                .toSet()

    fun percent(pages: List<String>, read: Set<String>): Int? {
                val all = pages.distinct()

                if (all.isEmpty()) {
                    return null
                }

                val count = all.count(read::contains)

                // Integer division rounds down, so reading 2 of 3 distinct pages gives 200 / 3 =
                // 66.
                return count * 100 / all.size
    }
}
