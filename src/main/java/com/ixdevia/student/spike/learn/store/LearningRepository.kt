package com.ixdevia.student.spike.learn.store

import com.ixdevia.student.spike.learn.book.BookAskIndex
import com.ixdevia.student.spike.learn.book.BookEngine
import com.ixdevia.student.spike.learn.bookdata.LoadedPaper
import com.ixdevia.student.spike.learn.bookdata.MapResolver
import com.ixdevia.student.spike.learn.config.ConfigDefaults
import com.ixdevia.student.spike.learn.config.ProductConfig
import com.ixdevia.student.spike.learn.course.ContentMode
import com.ixdevia.student.spike.learn.engine.AnswerShownEvent
import com.ixdevia.student.spike.learn.engine.Derived
import com.ixdevia.student.spike.learn.engine.EventIdsV2
import com.ixdevia.student.spike.learn.engine.ExamDriver
import com.ixdevia.student.spike.learn.engine.ExamEndEvent
import com.ixdevia.student.spike.learn.engine.ExamState
import com.ixdevia.student.spike.learn.engine.ExamTransition
import com.ixdevia.student.spike.learn.engine.LearningClock
import com.ixdevia.student.spike.learn.engine.LearningEvent
import com.ixdevia.student.spike.learn.engine.ReportFiledEvent
import com.ixdevia.student.spike.learn.engine.SessionDriver
import com.ixdevia.student.spike.learn.engine.SessionSlot
import com.ixdevia.student.spike.learn.engine.SessionState
import com.ixdevia.student.spike.learn.engine.StudyTime
import com.ixdevia.student.spike.learn.engine.Transition
import com.ixdevia.student.spike.learn.qbank.QueryEngine
import com.ixdevia.student.spike.learn.qbank.QueryParser

import java.util.Collections

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONObject

/**
 * The single learning store. It owns the event log, the profile, the loaded content
 * and the resumable slots, and publishes a recomputed [LearningSnapshot].
 *
 *  - Mutations run on [RepositoryOptions.scope]; reads return the last recomputed
 *    [LearningSnapshot].
 *  - A private [Mutex] serialises recompute so a stale snapshot cannot commit after
 *    a newer one.
 */
@Suppress("LongParameterList")
class LearningRepository(
    private val eventLog: EventLog,
    private val profiles: ProfileSource,
    internal val sessions: SessionStore,
    internal val exams: ExamStore,
    /** Injected time source. */
    val clock: LearningClock,
    private val options: RepositoryOptions = RepositoryOptions(),
    /** The paper source; [PaperSource.NONE] by default. */
    private val paperSource: PaperSource = PaperSource.NONE,
    /** The branch config source ([ConfigSource]). */
    private val configSource: ConfigSource = ConfigSource.DEFAULTS,
    /** Offline report outbox ([ReportOutbox]); null when there is nothing to queue. */
    private val outbox: ReportOutbox? = null,
    /** The Book map-anchor store ([AnchorStore]). */
    val anchors: AnchorStore? = null,
    /** The map store; when present it is also the engine's [MapResolver]. */
    private val maps: MapStore? = null,
) {
    /**
     * Volatile fields because derivedWith and the query accessors read them without the mutex.
     */
    @Volatile private var loadError: String? = null
    @Volatile private var reportsQueued: Int = 0

    // Derived inputs, recomputed under the mutex off the main thread.
    @Volatile private var profile: Profile = Profile.defaults()
    @Volatile private var papers: List<LoadedPaper> = emptyList()
    @Volatile private var config: ProductConfig = ConfigDefaults.INTERIM
    @Volatile private var engine: BookEngine = BookEngine(
        emptyList(), ConfigDefaults.INTERIM,
        MapResolver.IDENTITY,
        emptyList(),
    )
    /** Same-process reveals that did not land durably in the [EventLog]. */
    private val memoryReveals: MutableList<LearningEvent> =
        Collections.synchronizedList(mutableListOf())

    /**
     * Null until the first recompute commits.
     */
    private val state = MutableStateFlow<LearningSnapshot?>(null)
    /** Last committed snapshot; null until [refresh] first completes. */
    val snapshot: StateFlow<LearningSnapshot?> = state.asStateFlow()

    private val mutex = Mutex()

    /**
     * Any failure is swallowed, and snapshot stays null until a later refresh succeeds.
     */
    init {
        // Best-effort warm load on the owned scope; callers that need fresh data await [refresh].
        options.scope.launch { runCatching { refresh() } }
    }

    /** Verdicts for the saved log plus the given pending rows that the log does not
     *  contain yet. Not memoized — those pending rows are not part of the last
     *  recompute's snapshot. */
    fun derivedWith(extra: List<LearningEvent>): Derived {
        // Read the volatile engine once so a concurrent refresh swapping it cannot mix two engines
        // in one derive.
        val e = engine
        val events = eventLog.cached() + memoryReveals.toList()
        // Pending rows whose id the log already holds are dropped, so a row is not counted twice.
        val pending = extra.filter { !eventLog.contains(it.id) }
        return e.derive(events + pending, profile, clock.now(), clock.zone())
    }

    /** Reload events + profile + papers (+ config/outbox), recompute, and commit. */
    @Suppress("TooGenericExceptionCaught")
    suspend fun refresh() {
        // Runs on the repository's own scope, so cancelling the caller only abandons the await and
        // a started reload still finishes. UNDISPATCHED starts it at once in the calling thread up
        // to its first suspension.
        options.scope.async(start = CoroutineStart.UNDISPATCHED) {
            mutex.withLock {
                loadError = null
                profile = profiles.profile.first()
                eventLog.all()   // re-reads the log and refills the memory cache
                // A missing/corrupt bank must not kill the worker — degrade and keep
                // the error's class name for the snapshot.
                papers = try {
                    paperSource.papers()
                } catch (e: Exception) {
                    loadError = e.javaClass.simpleName
                    emptyList()
                }
                // A failing config source degrades to the interim defaults.
                config = runCatching { configSource.config() }
                    .getOrElse { ConfigDefaults.INTERIM }
                // A failing map load is ignored; the engine gets whatever state the store holds.
                runCatching { maps?.load() }
                val stubs = runCatching { options.stubs() }.getOrElse { emptyList() }
                val mapsForEngine = maps ?: MapResolver.IDENTITY
                engine = BookEngine(papers, config, mapsForEngine, stubs)
                // Runs after the new engine is built and before recomputeLocked, so the committed
                // snapshot never sees the cleared v1 slots.
                retireV1Slots()
                // Both a missing outbox and a failing count give 0.
                reportsQueued = runCatching { outbox?.count() ?: 0 }.getOrDefault(0)
                recomputeLocked()
            }
        }.await()
    }

    /**
     * Appends events then recomputes + commits.
     */
    suspend fun record(events: List<LearningEvent>) {
        // An empty list returns without recomputing.
        if (events.isEmpty()) return
        options.scope.async(start = CoroutineStart.UNDISPATCHED) {
            mutex.withLock {
                eventLog.append(events)
                recomputeLocked()
            }
        }.await()
    }

    /** Drops cached content and config, then reloads everything. */
    suspend fun reloadContent() {
        // Invalidate first so refresh re-reads content instead of returning the cached copies.
        paperSource.invalidate()
        configSource.invalidate()
        refresh()
    }

    /**
     * Commit at a session boundary: append the transition's events, save the slot,
     * then recompute.
     */
    suspend fun commit(slot: SessionSlot, t: Transition) =
        options.scope.async(start = CoroutineStart.UNDISPATCHED) {
            appendThenSave(t.events) { sessions.save(slot, t.state) }
        }.await()

    /** The exam analogue of [commit] — events + exam slot save as one step. */
    suspend fun commitExam(t: ExamTransition) =
        options.scope.async(start = CoroutineStart.UNDISPATCHED) {
            appendThenSave(t.events) { exams.save(t.state) }
        }.await()

    /**
     * The mutex is not held here. Events are appended before the slot is saved. If save throws,
     * recompute is skipped and the appended events stay in the log.
     */
    internal suspend fun appendThenSave(
        events: List<LearningEvent>,
        save: suspend () -> Unit,
    ) {
        if (events.isNotEmpty()) eventLog.append(events)
        save()
        recompute()
    }

    /** A restored session slot. */
    suspend fun loadSession(slot: SessionSlot): SessionState? = sessions.load(slot)

    /** The live exam slot. */
    suspend fun loadExam(): ExamState? = exams.load()

    /**
     * Updates the [Profile], then re-reads it and recomputes under the mutex.
     */
    suspend fun updateProfile(f: (Profile) -> Profile) =
        options.scope.async(start = CoroutineStart.UNDISPATCHED) {
            // The write happens outside the mutex; only the re-read and recompute are serialised.
            profiles.update(f)
            mutex.withLock {
                profile = profiles.profile.first()  // refresh the cache after the write
                recomputeLocked()
            }
        }.await()

    /** Clear the learning log, the resumable session slots and the exam slot, then reload. */
    suspend fun resetLearning() = options.scope.async(start = CoroutineStart.UNDISPATCHED) {
        eventLog.clear()
        sessions.save(SessionSlot.Main, null)
        sessions.save(SessionSlot.Drawer, null)
        exams.save(null)
        // Cleared so reveals that never reached the log do not survive a reset. refresh takes the
        // mutex itself; this body does not hold it.
        memoryReveals.clear()
        refresh()
    }.await()

    /** Resets the profile's course/registration choices, then clears learning state. */
    suspend fun resetAll() = options.scope.async(start = CoroutineStart.UNDISPATCHED) {
        profiles.update { ProfileMigration.resetChoices(it) }
        resetLearning()
    }.await()

    /** Recomputes and commits the snapshot under [mutex]. */
    suspend fun recompute() {
        // The Mutex is not reentrant, so never call this from code already inside mutex.withLock;
        // use recomputeLocked there or it deadlocks.
        mutex.withLock { recomputeLocked() }
    }

    /** Whether the event log is currently read-only because it is full. */
    fun logFull(): Boolean = eventLog.readOnlyNow()

    /** Must be called only while holding [mutex]. */
    @Suppress("TooGenericExceptionCaught")
    private suspend fun recomputeLocked() {
        val e = engine
        val now = clock.now()
        val zone = clock.zone()
        val events = eventLog.cached()  // an in-memory read on the owned scope
        val derived = e.derive(events + memoryReveals.toList(), profile, now, zone)
        val plan = e.plan(derived, profile, now, zone)
        // A drawer session from another day is cleared here.
        val drawerNow = sessions.load(SessionSlot.Drawer)
        if (drawerNow != null) {
            val p = e.progress(drawerNow)
            // A null progress also fails this check (null never equals a day key), so a drawer
            // with no readable progress is cleared too.
            if (p?.day != StudyTime.dayKey(now, zone)) {
                sessions.save(SessionSlot.Drawer, null)
            }
        }
        // The exam is not active when its phase is "submitted" or when its JSON does not parse. A
        // missing phase reads as "" and leaves it active.
        val active = exams.load()
            ?.takeIf { runCatching { JSONObject(it.json).optString("phase") != PHASE_SUBMITTED }
                .getOrDefault(false) }
        state.value = LearningSnapshot(
            derived, profile, plan, active, now, loadError, events.size,
            e.course, e.mode, papers, config, reportsQueued,
        )
    }

    /** Retires v1 resumables: a session slot without `sv: 2` is cleared, and a v1 exam
     *  that was not submitted is recorded as abandoned before its slot is cleared. */
    private suspend fun retireV1Slots() {
        for (slot in listOf(SessionSlot.Main, SessionSlot.Drawer)) {
            val s = sessions.load(slot) ?: continue
            // A missing "sv" or unparseable JSON gives -1, so the slot is cleared.
            val v = runCatching { JSONObject(s.json).optInt("sv", -1) }.getOrDefault(-1)
            if (v != 2) sessions.save(slot, null)
        }
        val exam = exams.load() ?: return
        // An unparseable exam is cleared without recording any end event.
        val j = runCatching { JSONObject(exam.json) }.getOrNull() ?: run {
            exams.save(null); return
        }
        // A missing "ev" reads as 1, so such exams are retired as v1.
        if (j.optInt("ev", 1) == 2) return      // a v2 exam resumes as before
        val examId = j.optString("examId")
        // Without an examId no end event is written; the slot is still cleared below.
        if (examId.isNotEmpty() && j.optString("phase") != PHASE_SUBMITTED) {
            val ms = clock.now()
            eventLog.append(listOf(ExamEndEvent(
                "exam-end:$examId",
                ms, StudyTime.dayKey(ms, clock.zone()),
                clock.zone().id, examId, "abandoned", null)))
        }
        exams.save(null)
    }

    // ---- engine driving: the App asks, the engine scripts ---------------

    fun now(): Long = clock.now()
    fun events(): List<LearningEvent> = eventLog.cached()

    /** The book-mode engine facade (active paper). */
    internal fun engine(): BookEngine = engine

    /** A new [SessionDriver] for this course, bound to the repo's clock + Ids. */
    fun sessionDriver(): SessionDriver =
        engine.session(::derivedWith, profile, clock, options.newId)

    /** A new exam driver, bound to the repo's clock + Ids. */
    fun examDriver(): ExamDriver =
        engine.exam(::derivedWith, profile, clock, options.newId)

    /** A query engine for the given paper, or the first loaded paper when none is given. */
    fun queryEngine(paperId: String? = null): QueryEngine? {
        // Null when no paperId is given and no paper is loaded.
        val id = paperId ?: papers.firstOrNull()?.paper?.paperId
        return id?.let { engine.queryEngine(it, profile.myBooks) }
    }

    /** The query parser for the given paper, or the first loaded paper when none is given. */
    fun queryParser(paperId: String? = null): QueryParser? {
        val id = paperId ?: papers.firstOrNull()?.paper?.paperId
        return id?.let { engine.queryParser(it) }
    }

    /** The Book-mode Ask index — null outside Book mode. */
    fun bookAsk(): BookAskIndex? =
        engine.takeIf { it.mode == ContentMode.BOOK }
            ?.askIndex()

    /**
     * The write-ahead reveal: append the [AnswerShownEvent] directly to the durable
     * event log. When it did not land there, it is kept in [memoryReveals] for this
     * process.
     *
     * Returns whether the reveal landed durably in the log.
     */
    suspend fun recordReveal(e: AnswerShownEvent): Boolean =
        options.scope.async(start = CoroutineStart.UNDISPATCHED) {
            mutex.withLock {
                val n = eventLog.append(listOf(e))
                // A failed append still counts as durable when the id is already in the log, so a
                // repeated reveal is not also kept in memory.
                val durable = n == 1 || eventLog.contains(e.id)
                // Kept only for this process; derivedWith and recomputeLocked merge these into
                // every derive.
                if (!durable) memoryReveals.add(e)
                recomputeLocked()
                durable
            }
        }.await()

    /** Queues a report in the outbox (if any), then appends its ReportFiled event,
     *  refreshes the queued count and recomputes. */
    @Suppress("TooGenericExceptionCaught")
    suspend fun fileReport(r: Report) =
        options.scope.async(start = CoroutineStart.UNDISPATCHED) {
            // Queued outside the mutex and before the event. If add throws, no ReportFiled event
            // is appended.
            outbox?.add(r)
            val now = clock.now()
            mutex.withLock {
                val fact = ReportFiledEvent(
                    EventIdsV2.reportFiled(r.reportId),
                    now,
                    StudyTime.dayKey(now, clock.zone()),
                    clock.zone().id, r.reportId)
                eventLog.append(listOf(fact))
                // Re-read after the add so the snapshot's queued count includes this report.
                reportsQueued = runCatching { outbox?.count() ?: 0 }.getOrDefault(0)
                recomputeLocked()
            }
        }.await()

    private companion object {
        // Compared with the "phase" string stored in the exam slot's JSON.
        const val PHASE_SUBMITTED = "submitted"
    }
}
