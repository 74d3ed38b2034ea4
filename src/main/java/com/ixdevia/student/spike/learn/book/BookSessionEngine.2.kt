package com.ixdevia.student.spike.learn.book

import com.ixdevia.student.spike.learn.bookdata.MyBook
import com.ixdevia.student.spike.learn.config.ProductConfig
import com.ixdevia.student.spike.learn.course.Ring
import com.ixdevia.student.spike.learn.engine.AnswerShownEvent
import com.ixdevia.student.spike.learn.engine.Derived
import com.ixdevia.student.spike.learn.engine.EventIdsV2
import com.ixdevia.student.spike.learn.engine.LearningClock
import com.ixdevia.student.spike.learn.engine.LearningEvent
import com.ixdevia.student.spike.learn.engine.SessionDriver
import com.ixdevia.student.spike.learn.engine.SessionEvent
import com.ixdevia.student.spike.learn.engine.SessionInput
import com.ixdevia.student.spike.learn.engine.SessionProgress
import com.ixdevia.student.spike.learn.engine.SessionRequest
import com.ixdevia.student.spike.learn.engine.SessionState
import com.ixdevia.student.spike.learn.engine.SessionView
import com.ixdevia.student.spike.learn.engine.StudyTime
import com.ixdevia.student.spike.learn.engine.Transition
import com.ixdevia.student.spike.learn.index.PrintedRing
import com.ixdevia.student.spike.learn.index.QKey
import com.ixdevia.student.spike.learn.store.Profile

import java.util.UUID

/**
 * Book study session as a [SessionDriver]: each call restores the serialized session, applies the input
 * and returns the new state, the view and the learning events it produced.
 */
class BookSessionEngine(
    private val engine: BookEngine,
    private val derivedAt: (List<LearningEvent>) -> Derived,
    private val profile: Profile,
    private val clock: LearningClock,
    private val newId: () -> String,
) : SessionDriver {
    private val world: BookWorld get() = engine.world
    private val cards: PrintedCards get() = engine.cards
    private val config: ProductConfig get() = engine.config
    private val myBooks: List<MyBook> get() = profile.myBooks

    override fun start(request: SessionRequest): Transition {
        val now = clock.now()
        val session = BS(newId(), request, StudyTime.dayKey(now, clock.zone()), now)
        session.lastAt = now
        val run = Run(session)
        run.sessionEvent("start")
        run.build()
        run.advance()
        return run.finish()
    }

    override fun resume(state: SessionState): Transition {
        // If the stored JSON does not parse, the state is handed back unchanged with no events.
        val session = BS.parse(state.json) ?: return Transition(state, SessionView.PackMissing, emptyList())
        val run = Run(session)
        // A paused session emits a resume event. Otherwise lastAt is only reset, so time spent
        // away from the app is never counted as active time.
        if (session.paused) run.resumeEvent() else session.lastAt = run.now
        if (session.view == "boundary") run.advance()
        return run.finish()
    }

    override fun apply(state: SessionState, input: SessionInput): Transition {
        val session = BS.parse(state.json) ?: return Transition(state, SessionView.PackMissing, emptyList())
        val run = Run(session)
        // Active time up to this input is counted before a pause, so the pause event carries it.
        run.touch()
        if (input == SessionInput.Pause) {
            // A second pause while already paused emits nothing.
            if (!session.paused) run.pause()
            return run.finish()
        }
        if (session.paused) run.resumeEvent()
        run.handle(input)
        return run.finish()
    }

    private inner class Run(val session: BS) {
        private var cache: Derived? = null
        private var cacheSize = -1
        val out = mutableListOf<LearningEvent>()
        val now = clock.now()
        val zone = clock.zone()
        val today = StudyTime.dayKey(now, zone)

        fun derived(): Derived {
            // The derived view is rebuilt whenever events were appended since the last call, so it
            // always includes this run's own events.
            if (cache == null || cacheSize != out.size) {
                cache = derivedAt(out.toList())
                cacheSize = out.size
            }
            return cache!!
        }

        fun guard() = PoolGuard(derived(), session.presented.toSet())

        fun finish() = Transition(SessionState(session.toJson()), render(), out.toList())

        /**
         * The event id embeds a per-session counter, so ids are unique within a session and repeat
         * on replay.
         */
        fun sessionEvent(kind: String, activeMs: Long? = null) {
            out += SessionEvent(
                "session:${session.sessionId}:${session.sessionEvents}:$kind",
                now,
                today,
                zone.id,
                session.sessionId,
                session.request.slot,
                kind,
                session.request.toJson(),
                activeMs,
            )
            session.sessionEvents += 1
        }

        fun touch() {
            if (!session.paused) {
                val gap = now - session.lastAt
                // Only gaps of 0 to 120 s count. A 30 s gap adds 30000, while a 5 min gap or a
                // clock that went backwards adds nothing. lastAt is always moved forward.
                if (gap in 0..ACTIVE_GAP_MS) session.activeMs += gap
            }
            session.lastAt = now
        }

        /**
         * activeMs is reset after it is reported, so each pause event carries only the time since
         * the previous pause.
         */
        fun pause() { sessionEvent("pause", activeMs = session.activeMs); session.activeMs = 0; session.paused = true }

        fun resumeEvent() { sessionEvent("resume"); session.paused = false; session.lastAt = now }

        // deterministic from (sessionId, revealOrdinal), so a replayed reveal gets the same id.
        fun uuid(): String {
            val ordinal = session.revealOrdinal
            session.revealOrdinal += 1
            return UUID.nameUUIDFromBytes("${session.sessionId}|$ordinal".toByteArray())
                .toString()
        }

        fun reveal(q: QKey, parts: List<String>?, surface: String, occurrenceId: String) {
            out += AnswerShownEvent(
                EventIdsV2.shown(surface, uuid()),
                now, today, zone.id,
                q,
                parts,
                occurrenceId,
                surface,
                releaseOf(q),
            )
        }

        /**
         * Fallbacks in order: the fresh entry's paper, then the paper of the question's first
         * occurrence, then the first paper, then an empty string.
         */
        fun releaseOf(q: QKey): String =
            world.entry(q.freshKey)?.paper?.paper?.releaseId
                ?: world.occurrencesOf(q.canonicalQuestionId).firstOrNull()?.let {
                    world.paperOfOccurrence(it.occurrenceId)?.paper?.releaseId
                }
                ?: world.papers.firstOrNull()?.paper?.releaseId
                ?: ""

        fun indexOf(q: QKey): String =
            world.entry(q.freshKey)?.paper?.index?.indexId
                ?: world.papers.firstOrNull()?.index?.indexId
                ?: ""
    }

    companion object {
        const val ACTIVE_GAP_MS = 120_000L
        const val PATTERN_PRACTICE_ITEMS = 3
        const val REINSERT_GAP = 2
        const val REINSERT_MIN_FRESH = 3

        /**
         * The key is split at the first '#'. "cq:abc#x" gives QKey("abc", "x"), and "abc" gives
         * QKey("abc", null).
         */
        fun parseKey(key: String): QKey {
            val body = key.removePrefix("cq:")
            val hash = body.indexOf('#')
            return if (hash < 0) QKey(body, null) else QKey(body.substring(0, hash), body.substring(hash + 1))
        }

        fun ringOfPrinted(r: PrintedRing): Ring = when (r) {
            PrintedRing.MCQ -> Ring.KA
            PrintedRing.KA_KHA -> Ring.KHA
            PrintedRing.GA -> Ring.GA
            PrintedRing.GHA -> Ring.GHA
        }

        /**
         * Any other part string, including an empty one, maps to GHA.
         */
        fun ringOfPart(part: String): Ring = when (part) {
            "ক" -> Ring.KA
            "খ" -> Ring.KHA
            "গ" -> Ring.GA
            else -> Ring.GHA
        }

        fun progress(state: SessionState): SessionProgress? {
            val session = BS.parse(state.json) ?: return null
            // Counts items from the cursor onward. It is reported as at least 1.
            val careful = session.plan.drop(session.cursor).count { it.isItem }
            val planned = maxOf(session.planned, session.plan.count { it.isItem })
            // The total never drops below the number already done.
            val total = maxOf(session.inserted + planned, session.done)
            // The entry at the cursor itself is excluded.
            val upcoming = session.plan.drop(session.cursor + 1)
                .count { it.t == "item" || it.t == "boss" || it.t == "resolve" }
            return SessionProgress(
                session.request,
                session.day,
                session.done,
                total,
                maxOf(1, careful),
                session.ended,
                planned,
                session.inserted,
                upcoming,
            )
        }
    }
}
