package com.ixdevia.student.spike.learn.book

import com.ixdevia.student.spike.learn.engine.AnswerMode
import com.ixdevia.student.spike.learn.engine.AnswerV2
import com.ixdevia.student.spike.learn.engine.CellState
import com.ixdevia.student.spike.learn.engine.Confidence
import com.ixdevia.student.spike.learn.engine.CqSelfMarkV2
import com.ixdevia.student.spike.learn.engine.Outcome
import com.ixdevia.student.spike.learn.engine.Phase
import com.ixdevia.student.spike.learn.engine.SelfMark
import com.ixdevia.student.spike.learn.engine.StudyTime
import com.ixdevia.student.spike.learn.expr.Fnv1a
import com.ixdevia.student.spike.learn.index.CellLabel
import com.ixdevia.student.spike.learn.index.Grading
import com.ixdevia.student.spike.learn.index.PoolEntry
import java.util.TreeSet
import kotlin.math.min

/**
 * Per-cell lifecycle fold: keeps the counted set E, closure and reopening,
 * the review level and the repair/recheck/fix markers of one cell.
 */
class BookCellFold(
    val cellId: String,
    val label: CellLabel,
    private val examDate: String?,
    private val closableEver: Boolean = label == CellLabel.CLOSABLE,
    private val closesOnlyBefore: String? = null,
) {
    /** E = qualifying answers counted since the last reopen. */
    val e = ArrayList<Counted>()
    val answers = ArrayList<AnswerV2>()
    val history = ArrayList<AnswerV2>()

    /** Every day on which a qualifying answer was accepted. */
    private val qualifiedDays = TreeSet<String>()
    var anyCorrect = false
        private set
    var reopenCount = 0
        private set
    var missAt: Long? = null
        private set
    var missDay: String? = null
        private set
    var repairDay: String? = null
        private set
    /** Day after a sure miss on an open cell; cleared by any answer on or after it. */
    var recheckDay: String? = null
        private set
    var closed = false
        private set
    var everClosed = false
        private set
    var closedAt: Long? = null
        private set
    var closedSelf = false
        private set
    var closedKeySupportOne = false
        private set
    var level = 0
        private set
    var anchorDay: String? = null
        private set
    var lastCounted: AnswerV2? = null
        private set
    var lastCountedQualifying = false
        private set
    /** Day of the most recent qualifying answer. */
    var lastQualifiedDay: String? = null
        private set
    var everQualified = false
        private set
    /** Exam (or session/answer) id whose fix is pending. */
    var fixExamId: String? = null
        private set

    val state: CellState
        get() = when {
            closed -> CellState.CLOSED
            reopenCount > 0 -> CellState.REOPENED
            anyCorrect -> CellState.SCRATCH
            else -> CellState.EMPTY
        }

    val hole: Boolean
        get() = !closed && (e.isEmpty() || !lastCountedQualifying)

    val hasFreshInE: Boolean
        get() = e.any { it.fresh }

    /** A sure, unassisted, correct MISSION/REVIEW answer that is auto-graded or fully self-marked. */
    fun qualifying(a: AnswerV2): Boolean =
        (a.mode == AnswerMode.MISSION || a.mode == AnswerMode.REVIEW) &&
            a.outcome == Outcome.CORRECT && a.confidence == Confidence.SURE && !a.assisted &&
            !a.skipped && (a.grading == Grading.AUTO || a.selfMark == SelfMark.FULL)

    /** Per-answer miss predicate. An auto-graded wrong answer on an item whose key has
     *  single support ([keySupportOne]) is not a miss. */
    fun miss(a: AnswerV2, keySupportOne: Boolean): Boolean {
        if (a.skipped || a.outcome == Outcome.SKIPPED) return false
        val m = if (a.grading == Grading.AUTO) a.outcome == Outcome.INCORRECT else a.selfMark == SelfMark.NONE
        return when (a.mode) {
            // EXAM: only a sure, auto-graded wrong answer is a miss.
            AnswerMode.EXAM -> a.grading == Grading.AUTO && m && a.confidence == Confidence.SURE && !keySupportOne
            // An auto-graded wrong answer on a single-support key is not a miss. It opens a fix
            // further down instead.
            AnswerMode.MISSION, AnswerMode.REVIEW -> m && !(a.grading == Grading.AUTO && keySupportOne)
            AnswerMode.QUICK -> false
            AnswerMode.BANK -> false
            AnswerMode.BOSS -> false
        }
    }

    /** On a closed cell, a due REVIEW/MISSION answer that was skipped, revealed,
     *  partially self-marked or correct only with assistance. */
    fun lapse(a: AnswerV2): Boolean =
        closed && (a.mode == AnswerMode.REVIEW || a.mode == AnswerMode.MISSION) && run {
            val due = dueDay(a.day)?.first ?: return@run false
            if (a.day < due) return@run false                            // not due → observe only
            a.skipped || a.outcome == Outcome.SKIPPED || a.outcome == Outcome.REVEALED ||
                a.selfMark == SelfMark.PARTIAL ||
                (a.outcome == Outcome.CORRECT && a.assisted)
        }

    /** Next review day of a closed, anchored cell, and whether it was pulled forward.
     *  Within the 30 days before the exam, when no qualifying day lies in that window,
     *  a day derived from the cell id is used if it comes before the scheduled one. */
    fun dueDay(d: String): Pair<String, Boolean>? {
        val opener = anchorDay ?: return null
        if (!closed) return null
        // Levels 0, 1 and 2 wait 3, 7 and 21 days from the anchor; level 3 waits 60. For example,
        // at level 1 anchored on day X, the cell is due on X+7.
        val sched = StudyTime.plusDays(opener, if (level < 3) INTERVALS[level] else MAINTENANCE)
        if (examDate == null) return sched to false
        val tailStart = StudyTime.plusDays(examDate, -30)
        if (d < tailStart || d >= examDate) return sched to false
        // subSet is half-open: a qualifying answer on tailStart counts, one on the exam day does
        // not.
        if (qualifiedDays.subSet(tailStart, examDate).isNotEmpty()) return sched to false
        // The offset depends only on the cell id, so each cell gets the same pulled-forward day on
        // every replay. For example, with the exam on day D and id 10, td is D-20.
        val id = Fnv1a.hash32(cellId) % 28                   // deterministic per cell
        val td = StudyTime.plusDays(tailStart, id)
        return if (td < sched) td to true else sched to false
    }

    /**
     * Apply one answer. [scoutUncovered] suppresses the recheck day for a SCOUT answer.
     * Returns the milestone changes this answer caused, in order.
     */
    fun accept(a: AnswerV2, entry: PoolEntry?, fresh: Boolean, counts: Boolean, scoutUncovered: Boolean,
               practiceOnlyExam: Boolean): List<BookCellChange> {
        answers.add(a)
        // Non-counting answers are kept in history only and drive no lifecycle.
        if (!counts) { history.add(a); return emptyList() }
        val out = ArrayList<BookCellChange>(1)
        val wasClosed = closed
        // This is false when there is no pool entry.
        val keySupport1 = entry?.keySupport?.n == 1

        if (a.outcome == Outcome.CORRECT && !a.skipped) anyCorrect = true

        val isMiss = miss(a, keySupport1)
        val isQualify = qualifying(a)
        val distinctKey = entry?.distinctKey ?: a.groupKey ?: a.q.freshKey

        when {
            // Reopening is checked before leveling up, so a due miss reopens the cell even if the
            // answer also qualifies. lapse runs while closed is still true, because it needs
            // dueDay.
            wasClosed && (isMiss || lapse(a)) -> {            // reopen
                closed = false; reopenCount++
                missAt = a.at; missDay = a.day
                e.clear()
                repairDay = StudyTime.plusDays(a.day, 1)
                out += BookCellChange.Reopened(a.at, a.day, !isMiss)
            }
            wasClosed && isQualify -> {                       // level up only when due
                val due = dueDay(a.day)?.first
                if (due != null && a.day >= due) {
                    level = min(level + 1, 3)
                    anchorDay = a.day
                    out += BookCellChange.ReviewDone(a.at, a.day, level)
                }
            }
            !wasClosed && isQualify -> {
                // After a reopen only answers later than the miss count again.
                val miss = missAt
                // Compared with missAt rather than the day, so answers replayed at or before the
                // miss are never counted into the cleared E.
                val pastRebase = miss == null || a.at > miss
                if (pastRebase) {
                e += Counted(a, distinctKey, fresh, keySupport1)
                // an answer from the closesOnlyBefore index never closes the cell
                if (closableEver && (closesOnlyBefore == null || a.indexId != closesOnlyBefore) &&
                    closesNow(a, fresh)) {
                    closed = true
                    closedAt = a.at; closedSelf = e.any { it.a.grading == Grading.SELF }
                    closedKeySupportOne = e.any { it.keySupportOne }
                    // Closing restarts the review ladder at level 0, anchored on the closing day.
                    level = 0; anchorDay = a.day
                    repairDay = null
                    out += BookCellChange.Closed(a.at, a.day, !everClosed)   // first close flag
                    everClosed = true
                }
                }
            }
        }
        if (isQualify) { everQualified = true; lastQualifiedDay = a.day; qualifiedDays.add(a.day) }

        // Any answer on or after the recheck day consumes it.
        val rd = recheckDay; if (rd != null && a.day >= rd) recheckDay = null
        val sureDoubt = a.confidence == Confidence.SURE && !a.skipped &&
            (if (a.grading == Grading.AUTO) a.outcome == Outcome.INCORRECT else a.selfMark == SelfMark.NONE)
        // This uses wasClosed, so a sure miss that just reopened the cell sets repairDay but no
        // recheck day.
        if (!wasClosed && sureDoubt &&
            (a.mode == AnswerMode.MISSION || a.mode == AnswerMode.REVIEW) &&
            !keySupport1 && !(a.phase == Phase.SCOUT && scoutUncovered)) recheckDay = StudyTime.plusDays(a.day, 1)

        // QUICK and BANK answers leave lastCounted alone, so they never open or fill a hole.
        if (a.mode != AnswerMode.QUICK && a.mode != AnswerMode.BANK) {
            lastCounted = a; lastCountedQualifying = isQualify
        }

        // A qualifying answer retires a pending fix.
        if (isQualify) fixExamId = null

        // This runs after the qualifying clear above, so an auto-graded wrong EXAM answer leaves
        // its fix pending.
        if (a.mode == AnswerMode.EXAM && a.grading == Grading.AUTO && a.outcome == Outcome.INCORRECT &&
            !practiceOnlyExam && a.examId != null) fixExamId = a.examId

        // A sure auto-graded wrong answer on a single-support key opens a fix.
        if (keySupport1 && sureDoubt && a.grading == Grading.AUTO &&
            a.mode != AnswerMode.QUICK && a.mode != AnswerMode.BANK) {
            fixExamId = a.examId ?: a.sessionId ?: a.id
        }
        return out
    }

    /** A self mark below the maximum opens a fix for its exam, unless the exam is practice only. */
    fun selfMarked(m: CqSelfMarkV2, practiceOnlyExam: Boolean) {
        if (m.marks < m.max) {
            if (practiceOnlyExam) return
            fixExamId = m.examId
        }
    }

    /** Whether a close would be timely now for a candidate answer with the given
     *  distinct key and freshness. */
    fun closableTiming(today: String, now: Long,
                       candidateDistinct: String, candidateFresh: Boolean): Boolean {
        if (closed || hole || label != CellLabel.CLOSABLE) return false
        return if (reopenCount == 0) {
            // Initial close: E spans another day, 12h since the first count,
            // ≥2 distinct keys including the candidate, and some fresh evidence.
            if (e.all { it.a.day == today }) return false
            // hole is false here, so E is non-empty and minOf cannot throw.
            if (now - e.minOf { it.a.at } < TWELVE_HOURS) return false
            val keys = e.map { it.distinctKey } + candidateDistinct
            val distinct = keys.toSet().size
            if (distinct < 2 || !(hasFreshInE || candidateFresh)) return false
            true
        } else {
            // Re-close: a fresh candidate, after the miss day and ≥12h after the miss.
            if (!candidateFresh || today <= missDay!!) return false
            if (now - missAt!! < TWELVE_HOURS) return false
            true
        }
    }

    /** Closure criteria checked right after [a] was added to E. */
    private fun closesNow(a: AnswerV2, fresh: Boolean): Boolean = when {
        e.isEmpty() -> false
        !e.any { it.fresh } -> false
        reopenCount == 0 -> {
            // Initial close needs at least two distinct days, at least 12h since the earliest
            // counted answer, and at least two distinct keys. For example, counts at 20:00 and at
            // 09:00 the next day give 13h.
            if (e.map { it.a.day }.toSet().size < 2) false
            else {
                val first = e.minOf { it.a.at }
                if (a.at - first >= TWELVE_HOURS) {
                    val keys = e.map { it.distinctKey }
                    keys.toSet().size >= 2
                } else false
            }
        }
        !fresh -> false
        // This is reached only after a reopen, so missDay and missAt are non-null.
        a.day <= missDay!! -> false
        a.at - missAt!! < TWELVE_HOURS -> false
        else -> true
    }

    companion object {
        val INTERVALS = longArrayOf(3, 7, 21)        // level -> days
        const val MAINTENANCE = 60L
        const val TWELVE_HOURS = 12L * 60 * 60 * 1000
    }
}
