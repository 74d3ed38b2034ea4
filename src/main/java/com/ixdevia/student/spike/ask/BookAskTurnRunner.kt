package com.ixdevia.student.spike.ask

import android.content.Context

import com.ixdevia.student.spike.learn.store.LearningGraph
import com.ixdevia.student.spike.learn.store.LearningRepository
import com.ixdevia.student.spike.learn.store.LearningSnapshot

import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

/**
 * Production turn runner: waits for the learning graph's snapshot (bounded; if none arrives in time,
 * the turn ends with a retryable error), then runs the turn's work.
 */
class BookAskTurnRunner(private val app: Context) : AskTurnRunner {

    override suspend fun run(thread: AskThread, turnIndex: Int, host: AskHost): AskTurnRecord {
        val placeholder = thread.turns[turnIndex]
        val repository = LearningGraph.repository(app)
        // The current value is read first so an already loaded graph never waits; only a null
        // snapshot suspends, for at most SNAPSHOT_WAIT_MS.
        val snapshot = repository.snapshot.value ?: withTimeoutOrNull(SNAPSHOT_WAIT_MS) {
            repository.snapshot.filterNotNull().first()
        }
        if (snapshot == null) {
            // On timeout the placeholder turn comes back as a retryable provider error instead of
            // an exception escaping the runner.
            return placeholder.copy(
                st = TurnState.Error,
                failure = AskAiFailure.Provider,
                retryable = true,
            )
        }
        return AskTurnWork(repository, snapshot, thread, turnIndex, host).run()
    }

    companion object {
        /** Bounded wait for a snapshot to be emitted; beyond this, fail soft. */
        private const val SNAPSHOT_WAIT_MS = 10_000L
    }
}
