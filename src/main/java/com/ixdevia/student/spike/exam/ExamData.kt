package com.ixdevia.student.spike.exam

import com.ixdevia.student.spike.learn.book.BookEngine
import com.ixdevia.student.spike.learn.course.ContentMode
import com.ixdevia.student.spike.learn.engine.ExamDriver
import com.ixdevia.student.spike.learn.engine.ExamEndEvent
import com.ixdevia.student.spike.learn.engine.ExamFormat
import com.ixdevia.student.spike.learn.engine.ExamState
import com.ixdevia.student.spike.learn.engine.LearningEvent
import com.ixdevia.student.spike.learn.engine.StudyTime
import com.ixdevia.student.spike.learn.store.LearningRepository
import com.ixdevia.student.spike.learn.store.LearningSnapshot

import java.util.Collections
import java.util.HashSet

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

import org.json.JSONObject

/** Exam data read from the learning snapshot and the [LearningRepository]. */
object ExamData {

    /* Main-thread scope that outlives any one screen; a failing child does not
     * cancel the others. */
    val scope: CoroutineScope by lazy { CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate) }

    /** Exam phases in which the end time counts. */
    val TIMED_PHASES = setOf("running", "cq-attempt")

    /** The event log. */
    fun events(s: LearningSnapshot): List<LearningEvent> = s.derived.events

    fun active(s: LearningSnapshot): ActiveExamInfo? = s.activeExam?.let(::info)

    /**
     * Returns null on any parse failure, a missing examId or format, or an unknown format code,
     * and never throws.
     */
    fun info(state: ExamState): ActiveExamInfo? = try {
        val o = JSONObject(state.json)
        // A missing phase reads as an empty string, so it is not timed. endsAt is then null even
        // if it is stored.
        val timed = o.optString("phase") in TIMED_PHASES
        ActiveExamInfo(
            examId = o.getString("examId"),
            format = ExamFormat.of(o.getString("format")) ?: error("unknown format"),
            endsAt = if (timed && o.has("endsAt") && !o.isNull("endsAt")) o.getLong("endsAt") else null,
        )
    } catch (_: Throwable) { null }

    fun driver(repo: LearningRepository): ExamDriver = repo.examDriver()

    /** The engine, only when it runs in BOOK mode. */
    internal fun bookEngine(repo: LearningRepository): BookEngine? =
        repo.engine().takeIf { it.mode == ContentMode.BOOK }

    /** Has this exam ever been ended (a result exists)? */
    fun hasResult(repo: LearningRepository, s: LearningSnapshot, examId: String): Boolean =
        s.mode == ContentMode.BOOK &&
            bookEngine(repo)?.examResult(examId, events(s), s.profile.myBooks, s.profile.bilingual) != null &&
            events(s).any { it is ExamEndEvent && it.examId == examId }

    /** fk → cellId lookup over the loaded papers. */
    fun cellOf(s: LearningSnapshot): (String) -> String? = { fk ->
        s.papers.firstNotNullOfOrNull { it.index.entry(fk)?.first?.cellId }
    }

    /** examId out of the live state json. */
    fun examId(state: ExamState): String? = try { JSONObject(state.json).getString("examId") } catch (_: Throwable) { null }

    /** The snapshotted penalty (0 if absent/garbled). */
    fun penalty(state: ExamState): Double = try {
        // The penalty is stored as a string, so a non-numeric value reads as 0. NaN, zero and
        // negative values are then forced to 0.0.
        JSONObject(state.json).optString("penalty", "0").toDoubleOrNull() ?: 0.0
    } catch (_: Throwable) { 0.0 }.let { if (!it.isNaN() && it > 0.0) it else 0.0 }

    /** Indices of the answers that carry a non-empty pick. */
    fun picked(state: ExamState): Set<Int> = try {
        // With no answers array, nothing counts as picked. Entries that are not objects, or that
        // lack a non-empty "selected", are skipped.
        val a = JSONObject(state.json).optJSONArray("answers") ?: return emptySet()
        (0 until a.length())
            .filter { a.optJSONObject(it)?.optString("selected")?.isNotEmpty() == true }
            .toSet()
    } catch (_: Throwable) { emptySet() }

    /** Exam ids already celebrated; true only the first time per id. Synchronized
     *  so it holds across threads. */
    private val celebrated = Collections.synchronizedSet(HashSet<String>())
    /**
     * add returns false once the id is present, so only the first call per id is true. Ids are
     * never removed here, so this holds for the object's lifetime.
     */
    fun firstCelebration(examId: String): Boolean = celebrated.add(examId)

    /** Current dayKey in the repository clock's zone. */
    fun today(repo: LearningRepository): String = StudyTime.dayKey(repo.now(), repo.clock.zone())
}
