package com.ixdevia.student.spike.ask

import androidx.compose.runtime.State
import com.ixdevia.student.spike.learn.book.BookEngine
import com.ixdevia.student.spike.learn.index.QKey
import com.ixdevia.student.spike.learn.store.LearningRepository

/** Show an uncovered question's answer from the ask screen. The reveal is recorded as an
 *  "ask" reveal, then marked revealed in memory for this thread turn, and the answer is shown. */
internal suspend fun revealAnswer(
    thread: AskThread,
    i: Int,
    item: String,
    repository: LearningRepository,
    engine: BookEngine,
    reveal: State<(String) -> Unit>,
) {
    try {
        val ref = QKey(item, null)
        val event = engine.revealEvent(ref, null, "ask", repository.clock.now(), repository.clock.zone())
        repository.recordReveal(event)
    } catch (_: Throwable) {
        // failing softly: the student still sees the answer below; only the log write is lost
    }
    // Runs after the write attempt, even when it threw, so a failed record never hides the answer.
    AskThreads.markRevealed(thread.id, i)
    // Reads the callback from State at call time, so the latest one is used.
    reveal.value(item)
}
