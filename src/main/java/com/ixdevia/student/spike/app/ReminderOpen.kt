package com.ixdevia.student.spike.app

import android.content.Context
import com.ixdevia.student.spike.learn.store.LearningRepository
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first

/**
 * Where a tapped reminder sends the student: their last book place, or null
 * when there is none.
 */
object ReminderOpen {

    /** How long to wait for the learning snapshot before giving up. */
    internal const val WAIT_MS = 3_000L

    /**
     * Waits up to [WAIT_MS] for [repo] to publish a snapshot, then resolves the
     * student's last book place. Null when no snapshot arrives in time or no
     * last place is known.
     */
    suspend fun lastPlace(context: Context, repo: LearningRepository): Route? {
        // Only the arrival of a non-null snapshot matters here. On timeout the whole lookup
        // returns null. [bookLastRead] fetches its own repository from the context.
        withTimeoutOrNull(WAIT_MS) {
            repo.snapshot.first { it != null }
        } ?: return null
        // Any exception while resolving the place is treated as no place.
        val read = runCatching { ReaderLauncher.bookLastRead(context) }.getOrNull() ?: return null
        return place(read)
    }

    /** The reader route for [last], or null when its chapter id is not a book line. */
    fun place(last: LastRead): Route? {
        // No anchor is passed, so the chapter id alone decides the target.
        val target = ReaderLauncher.bookTarget(last.chapterId, null) ?: return null
        return Route.BookReader(target, null, null)
    }
}
