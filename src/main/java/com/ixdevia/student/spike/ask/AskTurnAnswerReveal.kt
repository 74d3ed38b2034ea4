package com.ixdevia.student.spike.ask

import com.ixdevia.student.spike.learn.book.BookEngine
import com.ixdevia.student.spike.learn.index.QKey
import com.ixdevia.student.spike.learn.store.LearningRepository

/**
 * Records the reveal of [item] as an "ask" event, ignoring any failure, then marks
 * turn [index] of [thread] as revealed and passes [item] to [onReveal].
 */
internal suspend fun askTurnAnswerReveal(
    thread: AskThread,
    index: Int,
    onReveal: (String) -> Unit,
    item: String,
    repository: LearningRepository,
    engine: BookEngine,
) {
    // Any failure in building or recording the event is swallowed by runCatching, so the turn is
    // still marked revealed and onReveal still runs.
    runCatching { repository.recordReveal(engine.revealEvent(QKey(item, null), null, "ask", repository.clock.now(), repository.clock.zone())) }
    AskThreads.markRevealed(thread.id, index)
    onReveal(item)
}
