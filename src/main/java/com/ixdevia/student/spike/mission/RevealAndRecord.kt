package com.ixdevia.student.spike.mission

import androidx.compose.runtime.MutableState
import com.ixdevia.student.spike.learn.book.BookEngine
import com.ixdevia.student.spike.learn.index.QKey
import com.ixdevia.student.spike.learn.store.LearningRepository
import com.ixdevia.student.spike.learn.store.LearningSnapshot
import com.ixdevia.student.spike.ui.card.PrintedTap

/**
 * Reveal the answer and record a reveal event, unless the question is a worked example.
 */
internal suspend fun revealAndRecord(
    engine: BookEngine,
    q: QKey,
    repo: LearningRepository,
    tap: PrintedTap,
    snap: LearningSnapshot,
    revealed: MutableState<Boolean>,
) {
    // Worked examples are revealed without recording an event.
    if (!engine.workedExample(q)) {
        // The cast assumes the tap is a Reveal; any other PrintedTap throws before anything is
        // recorded or revealed.
        repo.recordReveal(
            engine.revealEvent(q, (tap as PrintedTap.Reveal).parts, "virtual-book", snap.now, MissionEvents.zone()),
        )
    }
    // Set only after recording returns, so a failing record call leaves the answer hidden.
    revealed.value = true
}
