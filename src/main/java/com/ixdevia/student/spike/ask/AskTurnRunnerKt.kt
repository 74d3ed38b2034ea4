@file:JvmName("AskTurnRunnerKt")

package com.ixdevia.student.spike.ask

import com.ixdevia.student.spike.learn.book.BookEngine
import com.ixdevia.student.spike.learn.engine.SessionSlot
import com.ixdevia.student.spike.learn.store.LearningRepository

/**
 * Collects [BookEngine.askExclusion] over every saved session slot. A slot whose session fails to
 * load, or whose exclusion fails, adds nothing.
 */
internal suspend fun sessionExclusion(repo: LearningRepository, engine: BookEngine): Set<String> {
    val out = mutableListOf<String>()
    for (slot in SessionSlot.entries) {
        // A slot that has no saved session, or whose load throws, is skipped.
        val state = runCatching { repo.loadSession(slot) }.getOrNull() ?: continue
        out += runCatching { engine.askExclusion(state) }.getOrDefault(emptySet())
    }
    // Slots can repeat an exclusion, so duplicates collapse here and first-seen order is kept.
    return out.toSet()
}
