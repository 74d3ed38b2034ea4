package com.ixdevia.student.spike.mission

import com.ixdevia.student.spike.app.Route
import com.ixdevia.student.spike.learn.store.LearningSnapshot
import com.ixdevia.student.spike.learn.store.SavedAnchor

import kotlinx.coroutines.coroutineScope

/**
 * Where the board's read action leads for the topic, or null when there is
 * no read target or it can't be worked out.
 */
internal suspend fun noLoopRead(
    snap: LearningSnapshot,
    ref: BookTopicRef,
    resume: SavedAnchor,
): BoardRead? = coroutineScope {
    // Any exception becomes null, so a failed lookup looks the same to the board as no read
    // target.
    runCatching {
        // A null target also yields null; only a found target becomes a BookReader route.
        MapReading.readTarget(
            snap.papers,
            ref.topic,
            MapReading.topicPages(snap.papers, ref.topicId),
            MapReading.readPages(snap.derived.events),
            resume,
        )?.let { target ->
            BoardRead(
                Route.BookReader(target.lineRef, target.bookId, target.editionId),
                target.continues,
            )
        }
    }.getOrNull()
}
