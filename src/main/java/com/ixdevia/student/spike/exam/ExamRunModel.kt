package com.ixdevia.student.spike.exam

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ixdevia.student.spike.learn.engine.AnswerShownEvent
import com.ixdevia.student.spike.learn.engine.ExamDriver
import com.ixdevia.student.spike.learn.engine.ExamInput
import com.ixdevia.student.spike.learn.engine.ExamState
import com.ixdevia.student.spike.learn.engine.ExamTransition
import com.ixdevia.student.spike.learn.engine.ExamView
import com.ixdevia.student.spike.learn.store.LearningRepository
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class ExamRunModel(private val repo: LearningRepository, private val engine: ExamDriver) {
    var state: ExamState? by mutableStateOf(null)
        private set
    var view: ExamView? by mutableStateOf(null)
        private set

    var missing: Boolean by mutableStateOf(false)
        private set

    /** Serializes exam commits to the store. */
    private val commits = Mutex()

    /**
     * Resume from durable state. A missing run, or a stored run for another exam, stays missing
     * rather than creating a second exam attempt.
     */
    suspend fun load(examId: String) {
        val existing = repo.loadExam()
        if (existing == null || ExamData.examId(existing) != examId) {
            missing = true
            return
        }
        show(engine.resume(existing) ?: run { missing = true; return })
    }

    fun send(input: ExamInput) {
        val s = state ?: return
        // Input is dropped while a reveal is still being written, so it never applies to a state
        // that has not been rendered yet. It is also dropped after submission.
        if (view is ExamView.Submitted || revealing) return
        show(engine.apply(s, input))
    }

    /**
     * The open-time deadline check. A backgrounded student never interacts, so without this
     * the running timer would still be running when they return: [ExamDriver.resume] sees the
     * elapsed time and runs the normal submit path.
     */
    fun checkTime() {
        val s = state ?: return
        if (view is ExamView.Submitted) return
        // Other outcomes of this resume are discarded, so a timer check never replaces the current
        // screen.
        val t = engine.resume(s) ?: return
        // Only adopt the deadline outcome (submit), or the move from a CQ attempt to its printed mark.
        if (t.view is ExamView.Submitted ||
            (t.view is ExamView.CqPrintedMark && view is ExamView.CqAttempt)) show(t)
    }

    /** Waits until all queued exam writes have reached the store. */
    suspend fun settle() = commits.withLock { }

    private var revealing = false

    private fun show(t: ExamTransition) {
        if (t.events.any { it is AnswerShownEvent }) {
            revealing = true
            // Reveals are awaited one by one, and only then is the revealed screen rendered —
            // the first moment the answer can be unhidden.
            ExamData.scope.launch {
                try {
                    commits.withLock { commitRevealFirst(repo, t) }
                } finally {
                    // This runs in finally so that the view still advances and revealing is
                    // cleared even if the write throws. Otherwise every later send would be
                    // ignored.
                    state = t.state; view = t.view; revealing = false
                }
            }
        } else {
            // Without a reveal, the screen updates at once and the write is queued behind the
            // mutex.
            state = t.state; view = t.view
            ExamData.scope.launch { commits.withLock { repo.commitExam(t) } }
        }
    }

    companion object {
        /** Reveal promise: every AnswerShownEvent is durable (awaited) before the transition's view
         *  is rendered — i.e. before the revealed answer can appear on screen. */
        suspend fun commitRevealFirst(repo: LearningRepository, t: ExamTransition) {
            val reveals = t.events.filterIsInstance<AnswerShownEvent>()
            reveals.forEach { repo.recordReveal(it) }
            // Each reveal has already been recorded on its own above, so it is stripped from the
            // committed events. With no reveals, t is committed unchanged.
            repo.commitExam(if (reveals.isEmpty()) t else t.copy(events = t.events.filter { it !is AnswerShownEvent }))
        }

        /**
         * Unparseable JSON or an absent phase gives "", which finishAll treats as a stop.
         */
        fun phase(s: ExamState): String =
            runCatching { JSONObject(s.json).optString("phase") }.getOrDefault("")

        /**
         * Drive a mid-run state straight to the result by the contract of every view
         * (running→Submit, cq-attempt→CqAttemptDone, cq-selfmark→CqFinish), returning every
         * transition in order.
         */
        fun finishAll(engine: ExamDriver, state: ExamState): List<ExamTransition> {
            val out = mutableListOf<ExamTransition>()
            var s = state
            // There are at most three steps, one per phase in running→cq-attempt→cq-selfmark. An
            // unknown phase returns the transitions collected so far.
            repeat(3) {
                val input = when (phase(s)) {
                    "running" -> ExamInput.Submit
                    "cq-attempt" -> ExamInput.CqAttemptDone
                    "cq-selfmark" -> ExamInput.CqFinish
                    else -> return out
                }
                val t = engine.apply(s, input); out.add(t); s = t.state
                if (t.view is ExamView.Submitted) return out
            }
            return out
        }

    }
}
