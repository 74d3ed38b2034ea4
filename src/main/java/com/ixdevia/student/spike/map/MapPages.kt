package com.ixdevia.student.spike.map

import com.ixdevia.student.spike.learn.bookdata.LoadedPaper
import com.ixdevia.student.spike.mission.MapEdition
import com.ixdevia.student.spike.mission.MapReading

/**
 * Per-topic page sets, computed on demand by [MapReading] and memoised for the life of this object.
 */
internal class MapPages(private val papers: List<LoadedPaper>) {
    /**
     * A plain HashMap is guarded by locking on itself. It is never evicted.
     */
    private val cache = HashMap<String, Map<MapEdition, Set<String>>>()

    /** The topic's page ids per edition, computed under the lock, once per topic. */
    fun of(topicId: String): Map<MapEdition, Set<String>> = synchronized(cache) {
        // If topicPages throws, nothing is cached, so the next call retries.
        cache.getOrPut(topicId) { MapReading.topicPages(papers, topicId) }
    }

    /** The topic's completion percent for the [read] pages; may be null. */
    fun percent(topicId: String, read: Set<String>): Int? = MapReading.topicPercent(of(topicId), read)
}
