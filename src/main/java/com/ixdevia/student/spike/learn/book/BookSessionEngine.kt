/*
 * Runs one book study session as a state machine that is stored as JSON between calls. start,
 * resume and apply each parse or create the session object, wrap it in a Run, change it, and
 * return the serialized state, a rendered view and the learning events emitted during that call.
 * build turns the request into a plan of tasks ending in a summary. advance moves the cursor to
 * the next task that can be shown, handle routes each input by the current view name, and record
 * and finishBoss emit the answer events. Derived progress is recomputed from the events emitted so
 * far, so milestones and cell states read right after an answer already include it.
 */
package com.ixdevia.student.spike.learn.book

import com.ixdevia.student.spike.learn.bookdata.MyBook
import com.ixdevia.student.spike.learn.config.ProductConfig
import com.ixdevia.student.spike.learn.course.Ring
import com.ixdevia.student.spike.learn.engine.AnswerMode
import com.ixdevia.student.spike.learn.engine.AnswerShownEvent
import com.ixdevia.student.spike.learn.engine.AnswerV2
import com.ixdevia.student.spike.learn.engine.BoardSnapshot
import com.ixdevia.student.spike.learn.engine.BossEventV2
import com.ixdevia.student.spike.learn.engine.BossPartUi
import com.ixdevia.student.spike.learn.engine.BossPartV2
import com.ixdevia.student.spike.learn.engine.CellHit
import com.ixdevia.student.spike.learn.engine.CellState
import com.ixdevia.student.spike.learn.engine.CellUi
import com.ixdevia.student.spike.learn.engine.ChoiceResponse
import com.ixdevia.student.spike.learn.engine.Confidence
import com.ixdevia.student.spike.learn.engine.Derived
import com.ixdevia.student.spike.learn.engine.EngineCopy
import com.ixdevia.student.spike.learn.engine.EventIdsV2
import com.ixdevia.student.spike.learn.engine.ExampleShownV2
import com.ixdevia.student.spike.learn.engine.FeedbackAction
import com.ixdevia.student.spike.learn.engine.FeedbackTone
import com.ixdevia.student.spike.learn.engine.InputUi
import com.ixdevia.student.spike.learn.engine.IntroKind
import com.ixdevia.student.spike.learn.engine.ItemHeader
import com.ixdevia.student.spike.learn.engine.LearningClock
import com.ixdevia.student.spike.learn.engine.LearningEvent
import com.ixdevia.student.spike.learn.engine.Milestone
import com.ixdevia.student.spike.learn.engine.MilestoneKind
import com.ixdevia.student.spike.learn.engine.MissionEvent
import com.ixdevia.student.spike.learn.engine.MissionStep
import com.ixdevia.student.spike.learn.engine.Nudges
import com.ixdevia.student.spike.learn.engine.Outcome
import com.ixdevia.student.spike.learn.engine.Phase
import com.ixdevia.student.spike.learn.engine.ReviewTag
import com.ixdevia.student.spike.learn.engine.SelfCheckStage
import com.ixdevia.student.spike.learn.engine.SelfMark
import com.ixdevia.student.spike.learn.engine.SessionDriver
import com.ixdevia.student.spike.learn.engine.SessionEvent
import com.ixdevia.student.spike.learn.engine.SessionInput
import com.ixdevia.student.spike.learn.engine.SessionProgress
import com.ixdevia.student.spike.learn.engine.SessionRequest
import com.ixdevia.student.spike.learn.engine.SessionState
import com.ixdevia.student.spike.learn.engine.SessionView
import com.ixdevia.student.spike.learn.engine.StudyTime
import com.ixdevia.student.spike.learn.engine.SummaryRow
import com.ixdevia.student.spike.learn.engine.TodayPlanner
import com.ixdevia.student.spike.learn.engine.Transition
import com.ixdevia.student.spike.learn.index.CellLabel
import com.ixdevia.student.spike.learn.index.Grading
import com.ixdevia.student.spike.learn.index.KeyHash
import com.ixdevia.student.spike.learn.index.PoolEntry
import com.ixdevia.student.spike.learn.index.PrintedRing
import com.ixdevia.student.spike.learn.index.QKey
import com.ixdevia.student.spike.learn.store.Profile
import com.ixdevia.student.spike.learn.text.bnDigits
import java.time.ZoneId
import java.util.UUID
import kotlin.math.max
import kotlin.math.min
import org.json.JSONObject

/**
 * Writes a missing topic or pattern id as JSONObject.NULL so the key is always present;
 * milestoneFrom reads both back through readStringOrNull.
 */
fun milestoneJson(m: Milestone): JSONObject =
    JSONObject().put("kind", m.kind.name).put("at", m.at).put("day", m.day)
        .put("topicId", m.topicId ?: JSONObject.NULL).put("patternId", m.patternId ?: JSONObject.NULL)
        .put("xp", m.xp)

/**
 * getString, getLong and getInt throw when their key is missing, and valueOf throws for a kind
 * name the enum lacks. The sixth constructor argument is always null, since milestoneJson writes
 * no field for it.
 */
fun milestoneFrom(o: JSONObject): Milestone =
    Milestone(
        MilestoneKind.valueOf(o.getString("kind")),
        o.getLong("at"),
        o.getString("day"),
        o.readStringOrNull("topicId"),
        o.readStringOrNull("patternId"),
        null,
        o.getInt("xp")
    )

/**
 * A missing key and a JSON null both give null; any other value goes through toString, so a number
 * stored under the key comes back as its decimal text.
 */
private fun JSONObject.readStringOrNull(key: String): String? = when {
    !has(key) || isNull(key) -> null
    else -> get(key).toString()
}

/**
 * Book study session as a [SessionDriver]: each call restores the serialized session, applies the input
 * and returns the new state, the view and the learning events it produced.
 */
internal class BookSessionEngine(
    private val engine: BookEngine,
    private val derivedAt: (List<LearningEvent>) -> Derived,
    private val profile: Profile,
    private val clock: LearningClock,
    private val newId: () -> String,
) : SessionDriver {
    /**
     * These four getters read through engine and profile on every access instead of holding their
     * own copies.
     */
    private val world: BookWorld get() = engine.world
    private val cards: PrintedCards get() = engine.cards
    private val config: ProductConfig get() = engine.config
    private val myBooks: List<MyBook> get() = profile.myBooks

    /**
     * The start event is emitted before build, so the derived view computed inside build already
     * includes it. advance then moves to the first task that can be presented.
     */
    override fun start(request: SessionRequest): Transition {
        val now = clock.now()
        // The day key comes from the same instant and zone that the session records as its start.
        val session = BS(newId(), request, StudyTime.dayKey(now, clock.zone()), now)
        session.lastAt = now
        val run = Run(session)
        run.sessionEvent("start")
        run.build()
        run.advance()
        return run.finish()
    }

    /**
     * Unparseable state is returned unchanged with PackMissing and no events. A paused session
     * emits a resume event. Otherwise lastAt just moves to now without touch, so time away from
     * the app is never added to active time.
     */
    override fun resume(state: SessionState): Transition {
        val session = BS.parse(state.json) ?: return Transition(state, SessionView.PackMissing, emptyList())
        val run = Run(session)
        if (session.paused) run.resumeEvent() else session.lastAt = run.now
        // A session stored at the "boundary" view has no task on screen, so resuming moves it on
        // to the next one.
        if (session.view == "boundary") run.advance()
        return run.finish()
    }

    /**
     * touch runs first, so the time up to this input is counted before any event is emitted. A
     * Pause while already paused only updates lastAt. Any other input while paused first emits a
     * resume event and then is handled normally.
     */
    override fun apply(state: SessionState, input: SessionInput): Transition {
        val session = BS.parse(state.json) ?: return Transition(state, SessionView.PackMissing, emptyList())
        val run = Run(session)
        run.touch()
        if (input == SessionInput.Pause) {
            if (!session.paused) run.pause()
            return run.finish()
        }
        if (session.paused) run.resumeEvent()
        run.handle(input)
        return run.finish()
    }

    /**
     * One Run exists per driver call. now, zone and today are fixed for the whole run, so every
     * event emitted in one call shares one timestamp; the milestone filters on "at == now" depend
     * on this.
     */
    private inner class Run(val session: BS) {
        /** The session state every part of a run reads and writes. */
        val s: BS get() = session

        /**
         * The cache is keyed by the number of events in out. The starting size of -1 never
         * matches, so the first call always computes.
         */
        private var cache: Derived? = null
        private var cacheSize = -1
        val out = mutableListOf<LearningEvent>()
        val now = clock.now()
        val zone = clock.zone()
        val today = StudyTime.dayKey(now, zone)

        /**
         * Recomputes whenever out has grown since the last call. For example, record reads the
         * milestone count with n events, adds its answer event, and the next call sees n+1 events
         * and rebuilds, so new milestones appear. derivedAt gets a copy of out.
         */
        fun derived(): Derived {
            if (cache == null || cacheSize != out.size) {
                cache = derivedAt(out.toList())
                cacheSize = out.size
            }
            return cache!!
        }

        /**
         * A new guard is built on each call from the current derived state and a snapshot of the
         * presented keys, so it reflects keys presented earlier in the same run.
         */
        fun guard() = PoolGuard(derived(), session.presented.toSet())

        /**
         * Called last: the session is serialized after every change, the view is rendered from the
         * final state, and the events are copied.
         */
        fun finish() = Transition(SessionState(session.toJson()), render(), out.toList())

        /** Plans a new session from its request: the tasks, the mode label and the start states. */
        fun build() {
            // Build emits no events, so this single derived value stays current for the whole
            // plan.
            val d = derived()
            // A null cellId, or a cell unknown to the world, gives a task with no topic.
            fun item(key: String?, cellId: String?, phase: Phase, mode: AnswerMode, purpose: Purpose) = Task(
                "item", topicId = cellId?.let { world.cell(it)?.topicId }, cellId = cellId, key = key,
                phase = phase, mode = mode, purpose = purpose,
            )
            // Each branch sets the header label and the tasks. The topicId set here is later used
            // for the board snapshot, the header fallback and the summary board.
            when (val r = s.request) {
                is SessionRequest.Mission -> {
                    // The topic's next step decides both the label and the first tasks. A null
                    // step still gets the resolve task, which adds the step that follows once
                    // these tasks are done.
                    val next = d.topics[r.topicId]?.next
                    s.topicId = r.topicId
                    s.modeLabel = modeOf(next)
                    next?.let { s.plan.addAll(stepTasks(r.topicId, it)) }
                    s.plan.add(Task("resolve", topicId = r.topicId))
                }
                is SessionRequest.Today -> {
                    // Review items come first, then the current topic's step. Each review item
                    // uses its pattern id as the cell id and keeps the phase the planner gave it.
                    val plan = engine.plan(d, profile, now, zone)
                    s.modeLabel = EngineCopy.MODE_REVIEW
                    // Purpose LOOP here means choose only treats these as REVIEW-purpose picks
                    // when the planner's phase is REVIEW.
                    plan.review.forEach { s.plan.add(item(null, it.patternId, it.phase, AnswerMode.REVIEW, Purpose.LOOP)) }
                    plan.currentTopicId?.let { topic ->
                        s.topicId = topic
                        d.topics[topic]?.next?.let { s.plan.addAll(stepTasks(topic, it)) }
                        s.plan.add(Task("resolve", topicId = topic))
                    }
                }
                is SessionRequest.Practice -> {
                    s.topicId = r.topicId
                    s.modeLabel = EngineCopy.MODE_PRACTICE
                    s.plan.addAll(practiceTasks(r.topicId))
                }
                is SessionRequest.PatternPractice -> {
                    s.topicId = world.cell(r.patternId)?.topicId
                    s.modeLabel = EngineCopy.MODE_PRACTICE
                    // Three tasks for the same cell. Each later pick skips keys already presented,
                    // so they show different entries while any remain.
                    repeat(PATTERN_PRACTICE_ITEMS) { s.plan.add(item(null, r.patternId, Phase.PRACTICE, AnswerMode.MISSION, Purpose.LOOP)) }
                }
                is SessionRequest.Review -> {
                    s.modeLabel = EngineCopy.MODE_REVIEW
                    r.patternIds.forEach { s.plan.add(item(null, it, Phase.REVIEW, AnswerMode.REVIEW, Purpose.REVIEW)) }
                }
                is SessionRequest.ExampleTry -> {
                    s.modeLabel = EngineCopy.MODE_ILLUSTRATION
                    // When no cell is found for the question, the plan holds only the summary.
                    engine.exampleCell(r.canonicalQuestionId)?.let { cellId ->
                        s.topicId = world.cell(cellId)?.topicId
                        s.plan.add(item(null, cellId, Phase.ILLUSTRATION, AnswerMode.MISSION, Purpose.LOOP))
                    }
                }
                is SessionRequest.BookIllustration -> {
                    s.modeLabel = EngineCopy.MODE_ILLUSTRATION
                    // The illustration id is used as an entry key; presentExample skips the task
                    // when the world has no such entry.
                    s.plan.add(Task("example", key = r.illustrationId, phase = Phase.ILLUSTRATION))
                }
                is SessionRequest.BankPractice -> {
                    s.modeLabel = EngineCopy.MODE_PRACTICE
                    // Keys are chosen up front. A key with no world entry gets a null cell id and
                    // can still be shown off-pool by presentItem.
                    engine.bankKeys(d, r.ids, s.presented).forEach { key ->
                        s.plan.add(item(key, world.entry(key)?.cell?.cellId, Phase.PRACTICE, AnswerMode.BANK, Purpose.OUTSIDE))
                    }
                }
                is SessionRequest.QuickCheck -> {
                    s.topicId = r.sectionId?.let { world.topicId(it) }
                    s.modeLabel = EngineCopy.MODE_QUICKCHECK
                    // The note is kept for the summary prompt in case nothing is answered.
                    val (keys, note) = engine.quickCheckKeys(d, r.anchors, s.presented, r.limit)
                    s.emptyNote = note
                    keys.forEach { key ->
                        s.plan.add(item(key, world.entry(key)?.cell?.cellId, Phase.CHECK, AnswerMode.QUICK, Purpose.OUTSIDE))
                    }
                }
                is SessionRequest.Boss -> {
                    s.topicId = r.topicId
                    s.modeLabel = EngineCopy.MODE_BOSS
                    // Only the boss task gets the requested boss id as its key; startBoss matches
                    // it against each boss's canonical question id.
                    s.plan.addAll(stepTasks(r.topicId, MissionStep.Boss).map { if (it.t == "boss") it.copy(key = r.bossId) else it })
                }
            }
            // The summary is always the last task, and every later insertion goes in before it.
            // planned is fixed here, and later insertions are counted in s.inserted instead.
            s.plan.add(Task("summary"))
            s.planned = s.plan.count { it.isItem }
            // Cell states at the start, for the board's changed marks and the summary.
            val cells = s.topicId?.let { world.board(it)?.second?.cells?.map { c -> c.cellId } }.orEmpty() +
                s.plan.mapNotNull { it.cellId }
            // Records each cell's state once, with putIfAbsent keeping the first. A cell without a
            // derived status counts as EMPTY. board() uses these for its changed marks and
            // summary() for its count of newly filled cells.
            cells.forEach { id ->
                val state = world.cell(id)?.let { d.topics[it.topicId]?.cells?.get(id)?.state } ?: CellState.EMPTY
                s.startStates.putIfAbsent(id, state.name)
            }
        }

        /** The tasks of one mission step of a topic; a waiting or sealed topic has none. */
        fun stepTasks(topicId: String, step: MissionStep): List<Task> = when (step) {
            // The mission marker comes after the scout items, so its event fires only once advance
            // passes the last of them.
            MissionStep.Scout -> listOf(Task("intro", topicId = topicId, kind = "scout")) +
                BookMission.scoutCells(world, topicId).map {
                    Task("item", topicId = topicId, cellId = it, phase = Phase.SCOUT)
                } + Task("mission", topicId = topicId, kind = BookDerivation.SCOUT_COMPLETE)
            is MissionStep.Read -> listOf(Task("read", topicId = topicId))
            is MissionStep.Fill -> step.patternIds.map { Task("item", topicId = topicId, cellId = it, phase = Phase.FILL) }
            is MissionStep.Mixed -> step.patternIds.map { Task("item", topicId = topicId, cellId = it, phase = Phase.MIXED) }
            // Steps not listed here produce no tasks, so a resolve task with such a step inserts
            // nothing.
            MissionStep.Boss -> listOf(
                Task("intro", topicId = topicId, kind = "boss"),
                Task("boss", topicId = topicId, phase = Phase.BOSS, mode = AnswerMode.BOSS),
            )
            else -> emptyList()
        }

        /** The header label of a mission that starts with [step]. */
        fun modeOf(step: MissionStep?): String = when (step) {
            // A null step, a read step or any other step gets the practice label.
            MissionStep.Scout -> EngineCopy.MODE_SCOUT
            is MissionStep.Fill -> EngineCopy.MODE_FILL
            is MissionStep.Mixed -> EngineCopy.MODE_MIXED
            MissionStep.Boss -> EngineCopy.MODE_BOSS
            else -> EngineCopy.MODE_PRACTICE
        }

        /**
         * The id combines the session id, a running counter and the kind. For example, the start
         * event gets counter 0 and a later pause gets 1, so repeated kinds still get distinct ids.
         * The counter is saved in the session.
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

        /**
         * Only gaps from 0 to ACTIVE_GAP_MS count as active. A 90-second gap adds 90000 ms, while
         * a 5-minute gap or a negative gap (the clock moved back) adds nothing. lastAt always
         * moves to now.
         */
        fun touch() {
            if (!session.paused) {
                val gap = now - session.lastAt
                if (gap in 0..ACTIVE_GAP_MS) session.activeMs += gap
            }
            session.lastAt = now
        }

        /**
         * Reports the time gathered since the last report and then resets it. Each pause or end
         * event therefore carries only its own stretch, and BookStudyDays.tallies adds these
         * stretches per day.
         */
        fun pause() { sessionEvent("pause", activeMs = session.activeMs); session.activeMs = 0; session.paused = true }

        /**
         * lastAt is reset, so the paused interval is never counted by the next touch.
         */
        fun resumeEvent() { sessionEvent("resume"); session.paused = false; session.lastAt = now }

        // deterministic from (sessionId, revealOrdinal), so a replayed reveal gets the same id.
        fun uuid(): String {
            // The ordinal is read and then incremented in the stored session, so the sequence
            // continues across calls.
            val ordinal = session.revealOrdinal
            session.revealOrdinal += 1
            return UUID.nameUUIDFromBytes("${session.sessionId}|$ordinal".toByteArray())
                .toString()
        }

        /**
         * Emits the answer-shown event. The surface is "session", "hint", "feedback" or "boss",
         * depending on the caller.
         */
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
         * Tries in order the release of the entry's paper, the paper of the question's first
         * occurrence, and the first paper in the world, and gives the empty string when none is
         * found.
         */
        fun releaseOf(q: QKey): String =
            world.entry(q.freshKey)?.paper?.paper?.releaseId
                ?: world.occurrencesOf(q.canonicalQuestionId).firstOrNull()?.let {
                    world.paperOfOccurrence(it.occurrenceId)?.paper?.releaseId
                }
                ?: world.papers.firstOrNull()?.paper?.releaseId
                ?: ""

        /**
         * The same fallback order as releaseOf, but for the index id.
         */
        fun indexOf(q: QKey): String =
            world.entry(q.freshKey)?.paper?.index?.indexId
                ?: world.papers.firstOrNull()?.index?.indexId
                ?: ""

        /** Practice items: a mixed composition over the topic's board cells that have a pool. */
        fun practiceTasks(topicId: String): List<Task> {
            // A topic without derived status gets no tasks. Cells without a pool are removed
            // before the composition is built.
            val topic = derived().topics[topicId] ?: return emptyList()
            val cellIds = world.board(topicId)?.second?.cells?.filter { it.pool.isNotEmpty() }?.map { it.cellId } ?: emptyList()
            return BookMission.mixedComposition(world, cellIds, topic.cells).map { cellId ->
                Task(t = "item", cellId = cellId, phase = Phase.PRACTICE, mode = AnswerMode.MISSION, purpose = Purpose.LOOP)
            }
        }

        /**
         * Clears the current card and marks the boundary, then walks forward. Tasks that cannot be
         * shown move the cursor on. Intro and read tasks stop with the cursor still on them, and
         * handle moves past them on Begin or Next. A presented item also keeps the cursor on its
         * own task.
         */
        fun advance() {
            s.cur = null
            s.view = "boundary"
            while (s.cursor < s.plan.size) {
                val task = s.plan[s.cursor]
                when (task.t) {
                    "intro" -> { s.view = "intro"; s.viewTask = task; return }
                    "read" -> { s.view = "read"; s.viewTask = task; return }
                    "example" -> if (presentExample(task)) return else s.cursor++
                    "item" -> if (presentItem(task)) return else s.cursor++
                    "boss" -> if (startBoss(task)) return else s.cursor++
                    "mission" -> {
                        // The id is built from the session, topic and kind, so repeating the same
                        // marker in one session gives the same id. Both the topic and the kind
                        // must be set on a mission task.
                        out += MissionEvent("mission:${s.sessionId}:${task.topicId}:${task.kind}",
                            now, today, zone.id, task.topicId!!, task.kind!!, s.sessionId)
                        s.cursor++
                    }
                    "resolve" -> {
                        // The topic's next step is inserted at the cursor, unless it is a read step.
                        s.cursor++
                        val topic = task.topicId!!
                        // The cursor has already moved, so a topic with no derived status is
                        // simply skipped.
                        val status = derived().topics[topic] ?: continue
                        val next = status.next
                        // The next step's tasks go in at the cursor, so they run before the
                        // summary. stepTasks never adds a resolve task, so each resolve adds at
                        // most one further step.
                        if (next !is MissionStep.Read) s.plan.addAll(s.cursor, stepTasks(topic, next))
                    }
                    "summary" -> { finishSession(); return }
                    else -> s.cursor++
                }
            }
            // Running past the end of the plan also closes the session.
            finishSession()
        }

        /** Close the session. The end event is sent only once. */
        fun finishSession() {
            // The ended flag makes sure the end event goes out once, carrying the active time
            // since the last pause. Setting the cursor to the plan size leaves no tasks for
            // progress to count.
            if (!s.ended) { sessionEvent("end", s.activeMs); s.activeMs = 0; s.ended = true }
            s.view = "summary"
            s.cursor = s.plan.size
        }

        /** Picks the entry to present. A task with a key resolves that exact key; bank and quick tasks
         *  skip the servable check there. Otherwise the pick is made within the task's cell. An entry
         *  already presented in this session is never picked again. */
        fun choose(t: Task): PoolEntry? {
            // Works in one of two ways. A task with a key resolves exactly that key. A task
            // without one picks among the cell's servable entries, by purpose, cell state and how
            // recently each entry was presented.
            val guard = guard()
            t.key?.let { key ->
                val e = world.entry(key) ?: return null
                if (key in s.presented) return null // a presented key never repeats, even in review
                // Bank and quick tasks skip the servable check; every other keyed task must pass
                // it.
                return e.entry.takeIf { t.mode == AnswerMode.BANK || t.mode == AnswerMode.QUICK || guard.servable(it, e.cell.cellId, t.purpose) }
            }
            // A missing cell id, cell, topic status or cell status each give null.
            val cell = world.cell(t.cellId ?: return null) ?: return null
            val d = derived()
            val topic = d.topics[cell.topicId] ?: return null
            val status = topic.cells[cell.cellId] ?: return null
            val book = book(d)
            // Only review-mode tasks in the REVIEW phase use the review purpose. Today's review
            // items in other phases keep their LOOP purpose.
            val purpose = if (t.mode == AnswerMode.REVIEW && t.phase == Phase.REVIEW) Purpose.REVIEW else t.purpose
            // Entries already presented in this session are removed before any ordering.
            val servable = cell.questions.filter { it.freshKey !in s.presented && guard.servable(it, cell.cellId, purpose) }
            if (servable.isEmpty()) return null
            if (purpose == Purpose.REVIEW) {
                // A review prefers entries not presented since the cell closed, stalest first.
                val beganAt = book.folds[cell.cellId]?.closedAt ?: Long.MIN_VALUE
                val fresh = servable.filter { book.fresh.lastPresentedAt(it.freshKey) < beganAt }
                // Ties on last presentation are broken by freshKey, so the pick is stable. For
                // example, A last shown at 100 and B and C both at 50 give B when "B" sorts before
                // "C".
                return (fresh.ifEmpty { servable }).minWithOrNull(
                    compareBy({ book.fresh.lastPresentedAt(it.freshKey) }, { it.freshKey }))
            }
            // When every servable entry is fresh now, this finds nothing and the pick falls
            // through to the later rules.
            if (status.state == CellState.CLOSED) {
                // In a closed cell, the stalest entry that is not fresh now comes first.
                servable.filterNot { guard.freshNow(it.freshKey) }
                    .minWithOrNull(compareBy({ book.fresh.lastPresentedAt(it.freshKey) }, { it.freshKey }))
                    ?.let { return it }
            }
            // A least-recent task takes the stalest fresh-now entry, or the stalest servable one.
            if (t.leastRecent) {
                // The fresh-now set, or all servable entries if none are fresh, ordered by last
                // presentation and then by key.
                val stale = servable.filter { guard.freshNow(it.freshKey) }.ifEmpty { servable }
                return stale.minWithOrNull(compareBy({ book.fresh.lastPresentedAt(it.freshKey) }, { it.freshKey }))
            }
            // metEver holds the distinct keys already counted in the cell's fold. The fresh
            // candidates keep the cell's question order, so firstOrNull takes the earliest listed
            // one.
            book.folds[cell.cellId]?.e?.map { it.distinctKey }?.toSet().orEmpty().let { metEver ->
                val fresh = servable.filter { guard.freshNow(it.freshKey) }
                // A fresh-now entry of a form not yet counted in the cell comes first, then any fresh-now
                // entry, then the stalest servable one, except in an empty cell outside a loop.
                return fresh.firstOrNull { it.distinctKey !in metEver }
                    ?: fresh.firstOrNull()
                    ?: servable.minWithOrNull(compareBy({ book.fresh.lastPresentedAt(it.freshKey) }, { it.freshKey }))
                            .takeIf { status.state != CellState.EMPTY || t.purpose == Purpose.LOOP }
            }
        }

        /** Present the next item. AUTO grading shows a question; anything else is self-checked. */
        fun presentItem(t: Task): Boolean {
            // The saved key allows a bank task to fall back to its raw key when choose finds no
            // pool entry.
            val savedKey = t.key
            val e = choose(t)
            // A chosen entry gives its key. Otherwise only a bank task whose key has not been
            // presented is parsed and shown. Anything else returns false, and advance moves past
            // the task.
            val q = e?.q ?: savedKey?.takeIf { t.mode == AnswerMode.BANK && it !in s.presented }?.let { BookSessionEngine.parseKey(it) } ?: return false
            // A question needs an occurrence the student can see; without one the task is skipped.
            val pageOcc = cards.displayOccurrence(q, myBooks)
            pageOcc ?: return false
            // Pool entries carry their own grading. An off-pool question is graded automatically
            // only when the shown occurrence is multiple-choice.
            val grading = e?.grading ?: if (pageOcc.kind == "mcq") Grading.AUTO else Grading.SELF
            // A self-checked item with no stored printed answer is skipped.
            if (grading == Grading.SELF && !cards.hasAnswer(q)) return false
            // The cell comes from the chosen entry, or from the task when off-pool. presentedAt is
            // later used for the answer's duration.
            s.cur = Cur(t, q.freshKey, e?.let { world.entry(it.freshKey)?.cell?.cellId } ?: t.cellId, pageOcc.occurrenceId, grading.name, now)
            // A multiple-choice question from outside the pool without a key hash is not graded.
            if (e == null && pageOcc.kind == "mcq" && cards.offPoolKeyHash(q) == null) s.cur!!.ungraded = true
            // The key is marked presented only after all checks pass, so a skipped task uses up no
            // key.
            s.presented += q.freshKey
            s.viewTask = t
            // AUTO-graded items go to the question view; the rest go to the self-check view.
            s.view = if (grading == Grading.AUTO) "question" else "selfcheck"
            // Unpresented members of the same group in the cell are queued right after this item.
            val group = e?.groupKey
            // Only tasks that picked from their cell expand a group. The sibling tasks carry keys,
            // so they never expand again.
            if (group != null && t.mode != AnswerMode.BANK && t.key == null) {
                val cur = s.cur!!
                val siblings = world.cell(cur.cellId ?: "")?.questions
                    ?.filter { it.groupKey == group && it.freshKey != q.freshKey && it.freshKey !in s.presented }
                    .orEmpty()
                // Each sibling is inserted at cursor+1 in reverse order, which leaves them in
                // their original order. For example, siblings X and Y: Y goes in first, then X
                // goes in ahead of it, giving X, Y.
                siblings.reversed().forEach { sib ->
                    s.plan.add(s.cursor + 1, t.copy(key = sib.freshKey, leastRecent = false))
                    s.inserted++
                }
            }
            return true
        }

        /** Show a worked example with its solution; an example is shown once per session. */
        fun presentExample(t: Task): Boolean {
            // The first solution line is shown at once, since solutionShown starts at 1. The event
            // id comes from the session and question, and presented marking keeps the key from
            // being picked again.
            val key = t.key ?: return false
            val ref = world.entry(key) ?: return false
            val q = ref.entry.q
            val occ = cards.displayOccurrence(q, myBooks) ?: return false
            s.cur = Cur(t, key, ref.cell.cellId, occ.occurrenceId, "SELF", now).apply { solutionShown = 1 }
            out += ExampleShownV2(EventIdsV2.example(s.sessionId, q), now, today, zone.id, s.sessionId, t.mode, q, occ.occurrenceId)
            s.presented += key
            s.view = "worked"
            s.viewTask = t
            return true
        }



        /**
         * Picks the boss in this order: the requested boss, then the first reserved boss never
         * presented, then the reserved boss whose latest presentation is oldest. A requested boss
         * can be any boss on the board, reserved or not.
         */
        fun startBoss(t: Task): Boolean
        {
            val tid = t.topicId ?: return false
            val board = world.board(tid) ?: return false
            val indexBoard = board.second
            val bookState = book(derived())
            val requestedBoss = t.key

            val reserved = indexBoard.bosses.filter { it.reserved }
            var boss = if (requestedBoss != null) indexBoard.bosses.firstOrNull {
                it.canonicalQuestionId == requestedBoss
            } else null

            if (boss == null)
            {
                boss = reserved.firstOrNull { boss ->
                    bookState.fresh.presentationsOfQuestion(boss.canonicalQuestionId).isEmpty()
                }
            }
            // Worked out before the last fallback. When no boss is found by then, practice is
            // already true, so the least-recently-shown boss is always a practice run. A requested
            // boss that was presented before is also practice.
            val practice = boss == null || bookState.fresh.presentationsOfQuestion(boss.canonicalQuestionId).any()
            if (boss == null)
            {
                boss = reserved.minByOrNull { b ->
                    bookState.fresh.presentationsOfQuestion(b.canonicalQuestionId).maxOfOrNull { pres ->
                        pres.at
                    } ?: Long.MIN_VALUE
                }
            }
            if (boss == null) return false

            val key = QKey(boss.canonicalQuestionId, null)
            // Falls back to the question's first world occurrence when none of the student's books
            // shows it.
            val occ = (cards.displayOccurrence(key, myBooks)
                ?: world.occurrencesOf(boss.canonicalQuestionId).firstOrNull()) ?: return false
            val c = Cur(t, key.freshKey, null, occ.occurrenceId, "SELF", now)
            c.bossCq = boss.canonicalQuestionId
            c.bossPractice = practice
            // Part labels come from the shown occurrence, in its order, and drive the attempt and
            // marking steps.
            c.bossParts = occ.parts.map { it.label }.toMutableList()
            s.cur = c
            // Every key of the boss question is marked presented, so no part of it comes back in
            // this session.
            s.presented.addAll(world.keysOf(boss.canonicalQuestionId))
            s.view = "boss"
            s.viewTask = t
            return true
        }

        /**
         * Has two stages. In the attempt stage, each confidence or skip records one part and moves
         * on, while Ask only adds an assist. After the last part the answer is revealed once, and
         * marking visits only the parts that were not skipped. For example, parts a, b, c with b
         * skipped: marking starts at a, jumps to c, then ends at 3.
         */
        fun bossInput(input: SessionInput)
        {
            val c = s.cur ?: return
            val parts = c.bossParts
            if (!c.bossRevealed)
            {
                val part = parts.getOrNull(c.bossIndex) ?: return
                when (input) {
                    is SessionInput.SelfConfidence -> c.partRecords += PartRec(
                        part,
                        input.confidence, false, null
                    )
                    SessionInput.SelfSkip, SessionInput.Skip -> c.partRecords += PartRec(
                        part,
                        null, true, null
                    )
                    SessionInput.AskOpened ->
                    {
                        c.assists.add("ask")
                        return
                    }
                    else -> return
                }
                c.bossIndex += 1
                if (c.bossIndex >= parts.size)
                {
                    c.bossRevealed = true
                    reveal(QKey(c.bossCq!!, null), parts, "boss", c.occurrenceId)
                    // If every part was skipped, the index becomes parts.size and the boss
                    // finishes with nothing to mark.
                    c.bossIndex = c.partRecords.indexOfFirst { !it.skipped }
                        .let { if (it < 0) parts.size else it }
                    if (c.bossIndex >= parts.size) finishBoss()
                }
            } else
            {
                if (input !is SessionInput.SelfMarked) return
                val i = c.bossIndex
                // The mark is stored on the part's record; confidence and skip stay as they were
                // in the attempt stage.
                c.partRecords[i] = c.partRecords[i].copy(mark = input.mark)
                var j = i + 1
                while (j < parts.size && c.partRecords[j].skipped) j += 1
                c.bossIndex = j
                if (c.bossIndex >= parts.size) finishBoss()
            }
        }

        /**
         * Passing needs a non-practice run, one record per part, and every record unskipped,
         * marked FULL and SURE. For example, four parts all marked FULL, one of them given as a
         * guess, does not pass.
         */
        fun finishBoss()
        {
            val c = s.cur ?: return
            val cq = c.bossCq!!
            val occurrenceId = c.occurrenceId
            val existing = c.partRecords
            val anyFail = existing.any { it.skipped || it.mark != SelfMark.FULL || it.confidence != Confidence.SURE }
            val passed = !c.bossPractice && existing.size == c.bossParts.size && !anyFail
            for (rec in existing)
            {
                // The two labels in the first branch map to ring "ka-kha", the label in the second
                // to "ga", and any other label to "gha".
                val qk = QKey(cq, rec.part)
                val sub = when (rec.part) {
                    "\u0995", "\u0996" -> "ka-kha"
                    "\u0997" -> "ga"
                    else -> "gha"
                }
                // A PARTIAL or NONE mark counts as INCORRECT; PARTIAL is also flagged as partial
                // in the event.
                val outcome = when {
                    rec.skipped -> Outcome.SKIPPED
                    rec.mark == SelfMark.FULL -> Outcome.CORRECT
                    else -> Outcome.INCORRECT
                }
                // One answer event per part record, all self-graded in the boss phase. The key
                // hash comes from keyHashFor, since boss parts may have no pool entry.
                out += answerEvent(
                    qk, c, AnswerMode.BOSS, Phase.BOSS, sub, Grading.SELF, null,
                    rec.mark, rec.skipped, outcome,
                    rec.mark == SelfMark.PARTIAL,
                    rec.confidence,
                    keyHashFor(qk),
                    bossId = cq
                )
            }
            // The milestone count is read before the boss event is added. derived() then rebuilds,
            // and only the new milestones stamped with this run's time are kept.
            val before = derived().milestones.size
            out += BossEventV2(EventIdsV2.boss(s.sessionId, cq), now, today, zone.id,
                c.task.topicId ?: "", cq, occurrenceId, passed,
                c.bossPractice, existing.map { BossPartV2(it.part, it.mark, it.confidence) })
            // Only milestones reached by this boss attempt count towards its result
            val reached = derived().milestones.drop(before).filter { it.at == now }
            s.milestones += reached
            // The result is stored on the current card so that a later render, after
            // serialization, can show pass or fail and XP.
            c.bossResult = JSONObject().put("passed", passed)
                .put("xp", reached.sumOf { it.xp })
            s.view = "bossResult"
        }

        /**
         * Routes input by the stored view name; any input a view does not list is ignored.
         */
        fun handle(input: SessionInput)
        {
            when (s.view) {
                "intro" -> if (input == SessionInput.Begin || input == SessionInput.Next) {
                    // advance left the cursor on the intro task, so it has to move past it first.
                    s.cursor += 1; advance()
                }
                "read" -> when (input) {
                    // Only records that the reading was opened; it does not move on.
                    SessionInput.ReadOpened -> s.readOpened = true
                    SessionInput.ReadDone, SessionInput.Next -> {
                        // The read-done mission event is what BookStudyDays.completedTodaySessions
                        // looks for to treat a Today session without answers as completed.
                        s.viewTask?.topicId?.let {
                            out += MissionEvent(
                                "mission:${s.sessionId}:$it:read-done", now,
                                today, zone.id, it, "read-done", s.sessionId
                            )
                        }
                        s.cursor += 1; advance()
                    }
                    else -> {}
                }
                "boss" -> bossInput(input)
                "bossResult" ->
                    if (input == SessionInput.Next || input == SessionInput.Begin)
                    {
                        // The boss task is still under the cursor until the result is dismissed.
                        s.cursor += 1; advance()
                    }
                "question" -> questionInput(input)
                "feedback" -> when (input) {
                    SessionInput.Next ->
                    {
                        // done grows only when the student leaves feedback, so the header's
                        // position ("done + 1") moves on one item at a time.
                        s.done += 1; s.cursor += 1
                        advance()
                    }
                    SessionInput.OpenTeaching ->
                    {
                        s.cur?.assists?.add("teaching")
                    }
                    // Capped at the number of printed solution lines. For example, with 3 lines
                    // and 1 shown, presses give 2, then 3, then stay at 3. Starting at -1 with 0
                    // lines gives 0.
                    SessionInput.SolutionNext -> s.cur!!.let {
                        it.solutionShown = (it.solutionShown + 1).coerceAtMost(
                            solutionLines(
                                it
                            )
                        )
                    }
                    SessionInput.OtherBooksOpened -> s.cur?.assists?.add("other-books")
                    else -> {}
                }
                "worked" -> when (input) {
                    // Same cap as in feedback, but counted on the example's solution lines.
                    SessionInput.SolutionNext -> s.cur!!.let {
                        it.solutionShown = (it.solutionShown + 1).coerceAtMost(
                            exampleLines(it)
                        )
                    }
                    SessionInput.NextWorkedStep, SessionInput.Next, SessionInput.Begin ->
                    {
                        val c = s.cur!!
                        // Each press shows one more line until all are shown, and the next press
                        // moves on. For example, with 4 lines and 1 shown, three presses reach 4
                        // and the fourth advances.
                        if (c.solutionShown < exampleLines(c))
                        {
                            c.solutionShown += 1
                        } else
                        {
                            s.cursor += 1; advance()
                        }
                    }
                    else -> {}
                }
                "selfcheck" -> selfInput(input)
                "summary" -> {}
                else ->
                {
                    // Covers the boundary view and any other unnamed view: only Next is taken, and
                    // it resumes the plan walk.
                    if (input == SessionInput.Next) advance()
                }
            }
        }

        /** Worked examples show ONE ('next') step at a time — count the printed
         *  steps so the session knows when to move on to the next question. */
        fun exampleLines(c: Cur): Int =
            world.occurrence(c.occurrenceId)?.let { occ ->
                cards.solutionFor(
                    parseKey(c.key), occ,
                    world.entry(c.key)?.entry
                ).size
            } ?: 0

        // ── read models ──────────────────────────────────────────────────────

        /** Number of solution lines printed for the current card's question. */
        fun solutionLines(c: Cur): Int {
            // Counts the same lines as exampleLines, and gives 0 when the shown occurrence is
            // gone.
            val occ = world.occurrence(c.occurrenceId) ?: return 0
            val qk = parseKey(c.key)
            val ref = world.entry(c.key)
            return cards.solutionFor(qk, occ, ref?.entry).size
        }

        // ── inputs: question phase ───────────────────────────────────────────

        fun hint(c: Cur) {
            // Gives hints in order, one per call, and does nothing once all are used. Each hint
            // adds an assist label such as "hint1" or "hint2", which marks the later answer as
            // assisted.
            val entry = world.entry(c.key)?.entry ?: return
            if (c.hints >= entry.hints.size) return
            c.hints += 1
            c.assists += "hint${c.hints}"
            val h = entry.hints[c.hints - 1]
            if (h.kind == "solution") {
                // a solution hint reveals the answer
                reveal(entry.q, null, "hint", c.occurrenceId)
                // cardState ORs this flag into revealed, so the card shows the answer even before
                // grading.
                c.hintRevealed = true
            }
        }

        /**
         * Choice only stores the selection, and Submit grades only once a selection exists. Skip
         * grades the item as skipped. Hint and Reveal both take the next hint.
         */
        fun questionInput(input: SessionInput) {
            val c = s.cur ?: return
            when (input) {
                is SessionInput.Choice -> c.selected = input.optionId
                is SessionInput.Submit -> if (c.selected != null) grade(c, input.confidence, false)
                SessionInput.Skip, SessionInput.SelfSkip -> grade(c, null, true)
                SessionInput.Hint, SessionInput.Reveal -> hint(c)
                SessionInput.AskOpened -> c.assists += "ask"
                SessionInput.OpenTeaching -> c.assists += "teaching"
                SessionInput.OtherBooksOpened -> c.assists += "other-books"
                else -> {}
            }
        }

        /**
         * Expects this order: confidence reveals the answer once, then a mark is taken only after
         * reveal and before any outcome. A skip is allowed until an outcome exists. Next moves on
         * only after an outcome or a skip.
         */
        fun selfInput(input: SessionInput) {
            val c = s.cur ?: return
            val qk = parseKey(c.key)
            when (input) {
                is SessionInput.SelfConfidence -> if (!c.revealed) {
                    c.confidence = input.confidence
                    reveal(qk, null, "session", c.occurrenceId)
                    c.revealed = true
                }
                is SessionInput.SelfMarked -> if (c.revealed && c.outcome == null && !c.skipped) {
                    selfMark(c, input.mark)
                }
                SessionInput.SelfSkip, SessionInput.Skip -> if (c.outcome == null) {
                    // a skip reveals the answer and is recorded as skipped
                    if (!c.revealed) { reveal(qk, null, "session", c.occurrenceId); c.revealed = true }
                    // The skip stays on the self-check view, unlike a marked answer, which moves
                    // to feedback. The following Next moves on from here.
                    c.skipped = true
                    c.confidence = null
                    record(c, qk, null, null, true, Outcome.SKIPPED, false, null)
                    s.skippedCount += 1
                }
                SessionInput.Hint, SessionInput.Reveal -> hint(c)
                SessionInput.AskOpened -> c.assists += "ask"
                SessionInput.Next -> if (c.skipped || c.outcome != null) {
                    s.done += 1; s.cursor += 1; advance()
                }
                else -> {}
            }
        }

        /**
         * Only FULL counts as correct. PARTIAL and NONE are both incorrect, and PARTIAL is also
         * flagged as partial. The confidence given before reveal goes into both the event and the
         * tone.
         */
        fun selfMark(c: Cur, mark: SelfMark) {
            val qk = parseKey(c.key)
            val outcome = if (mark == SelfMark.FULL) Outcome.CORRECT else Outcome.INCORRECT
            record(c, qk, null, mark, false, outcome, mark == SelfMark.PARTIAL, c.confidence)
            feedback(c, outcome, c.confidence, mark)
        }

        // ── grading + recording ──────────────────────────────────────────────

        fun grade(c: Cur, confidence: Confidence?, skipped: Boolean) {
            // Grading needs the shown occurrence; without it the input is dropped and the card
            // stays on the question.
            val qk = parseKey(c.key)
            val occ = world.occurrence(c.occurrenceId) ?: return
            val ref = world.entry(c.key)
            val entry = ref?.entry

            // a question whose sources conflict is shown as revealed, not graded
            if (world.agreement(qk.canonicalQuestionId) == "conflict") {
                reveal(qk, null, "feedback", c.occurrenceId)
                c.outcome = Outcome.REVEALED
                c.conflict = true
                c.revealed = true
                s.view = "feedback"
                c.tone = "Neutral"
                // counted as shown, not graded
                s.shownUngraded += 1
                return
            }

            // No answer event is recorded. The outcome stays REVEALED, and the skip flag only
            // keeps what the student chose.
            if (c.ungraded) {
                // no grading: reveal the printed answer if there is one
                if (cards.hasAnswer(qk)) {
                    reveal(qk, null, "feedback", c.occurrenceId)
                    c.revealed = true
                }
                c.outcome = Outcome.REVEALED
                c.skipped = skipped
                s.view = "feedback"
                c.tone = "Neutral"
                // counted as shown, not graded
                s.shownUngraded += 1
                return
            }

            // A skipped multiple-choice answer records a SKIPPED event with no confidence, then
            // shows neutral feedback.
            if (skipped) {
                record(c, qk, null, null, true, Outcome.SKIPPED, false, null)
                s.skippedCount += 1
                feedback(c, Outcome.SKIPPED, null, null)
                return
            }

            // A selection matching no option label returns with nothing recorded, and the card
            // stays on the question.
            val pickedOption = occ.options.firstOrNull { it.label == c.selected } ?: return
            // Correctness compares a hash of the picked option's lines with the entry's key hash,
            // or with the off-pool key hash when the question has no entry.
            val hash = KeyHash.optionHash(world.lines(pickedOption.lines))
            val correctHash = entry?.keyOptionHash ?: cards.offPoolKeyHash(qk)
            val outcome = if (hash == correctHash) Outcome.CORRECT else Outcome.INCORRECT
            c.confidence = confidence
            record(c, qk, ChoiceResponse(pickedOption.label, hash), null, false, outcome, false, confidence)
            feedback(c, outcome, confidence, null)
        }

        /**
         * Records one answer. It reads the cell state before adding the event and after it,
         * because derived() rebuilds once out grows. It then updates the session tallies and
         * collects the milestones this answer reached.
         */
        fun record(
            c: Cur,
            q: QKey,
            choice: ChoiceResponse?,
            mark: SelfMark?,
            skipped: Boolean,
            outcome: Outcome,
            partial: Boolean,
            confidence: Confidence?,
        ) {
            c.outcome = outcome
            c.selfMark = mark
            val entry = world.entry(q.freshKey)
            // freshness only applies to a review task in the review phase
            val reviewFresh = when (c.task.mode) {
                // Freshness is worked out only for review tasks in the REVIEW phase; every other
                // answer sends null.
                AnswerMode.REVIEW -> if (c.task.phase == Phase.REVIEW)
                    book(derived()).fresh.freshAt(q.freshKey, now, "\uffff", today, c.presentedAt) else null
                else -> null
            }
            val milestonesBefore = derived().milestones.size
            val topicId = c.cellId?.let { world.cell(it)?.topicId }
            // stateBefore is null when the item has no topic, and EMPTY when the topic has no
            // status for the cell.
            val stateBefore = if (topicId != null) {
                c.cellId?.let { derived().topics[topicId]?.cells?.get(it)?.state } ?: CellState.EMPTY
            } else null

            // one answer event per recorded answer
            val ev = answerEvent(
                q = q, c = c, mode = c.task.mode, phase = c.task.phase ?: Phase.PRACTICE,
                ring = entry?.cell?.ring?.code ?: ringOf(q),
                grading = Grading.valueOf(c.grading), choice = choice, mark = mark,
                skipped = skipped, outcome = outcome, partial = partial, confidence = confidence,
                keyHash = entry?.entry?.keyHash ?: keyHashFor(q),
                reviewFresh = reviewFresh, groupKey = entry?.entry?.groupKey,
            )
            out += ev
            // Only wrong answers that were not skipped go on the missed list that summary() checks
            // for tomorrow's re-checks and repairs.
            if (!skipped && outcome != Outcome.CORRECT) c.cellId?.let { s.missedCells += it }

            // cell state before and after this answer, and whether the hit counts
            if (topicId != null && stateBefore != null && !skipped) {
                val fold = c.cellId?.let { book(derived()).folds[it] }
                c.hitBefore = stateBefore
                c.hitAfter = c.cellId?.let { derived().topics[topicId]?.cells?.get(it)?.state }
                    ?: CellState.EMPTY
                c.hitCounted = fold != null && fold.label == CellLabel.CLOSABLE && fold.qualifying(ev)
                c.hitAssisted = c.assists.isNotEmpty()
            }

            // answered includes skips. The tally order puts assisted first. For example, a correct
            // SURE answer after a hint counts as assistedRight, not as sure.
            s.answered += 1
            if (!skipped) when {
                outcome == Outcome.CORRECT && c.assists.isNotEmpty() -> s.assistedRight += 1
                outcome == Outcome.CORRECT && confidence == Confidence.SURE -> s.sure += 1
                outcome == Outcome.CORRECT -> s.guess += 1
                else -> s.wrong += 1
            }

            // milestones reached by this answer
            c.milestones = derived().milestones.drop(milestonesBefore).filter { it.at == now }
            s.milestones += c.milestones
        }

        fun answerEvent(
            q: QKey,
            c: Cur,
            mode: AnswerMode,
            phase: Phase,
            ring: String,
            grading: Grading,
            choice: ChoiceResponse?,
            mark: SelfMark?,
            skipped: Boolean,
            outcome: Outcome,
            partial: Boolean,
            confidence: Confidence?,
            keyHash: String,
            reviewFresh: Boolean? = null,
            groupKey: String? = null,
            bossId: String? = null,
        ): AnswerV2 {
            // The answer ordinal grows by one per event and is saved in the session, so ids stay
            // distinct across calls. Confidence is dropped for skips, and the duration is never
            // negative.
            val ref = world.entry(q.freshKey)
            return AnswerV2(
                id = EventIdsV2.answer(s.sessionId, null, s.ordinal++, q),
                at = now,
                day = today,
                zone = zone.id,
                sessionId = s.sessionId,
                mode = mode,
                phase = phase,
                q = q,
                occurrenceId = c.occurrenceId,
                keyOccurrenceId = ref?.entry?.keyOccurrenceId ?: c.occurrenceId,
                ring = ring,
                cellId = ref?.cell?.cellId,
                grading = grading,
                choice = choice,
                selfMark = mark,
                skipped = skipped,
                outcome = outcome,
                partial = partial,
                confidence = if (skipped) null else confidence,
                assisted = c.assists.isNotEmpty(),
                assists = c.assists.toList(),
                keyHash = keyHash,
                indexId = indexOf(q),
                releaseId = releaseOf(q),
                reviewEntryFresh = reviewFresh,
                groupKey = groupKey,
                durationMs = max(0L, now - c.presentedAt),
                examId = null,
                bossId = bossId,
                rulesRef = null,
            )
        }

        /** Ring code for a question, from its part label or its first occurrence's kind. */
        fun ringOf(q: QKey): String {
            // For a part, the ring code follows the same label mapping as finishBoss. Without a
            // part, an mcq first occurrence gives "mcq", and anything else, including no
            // occurrence at all, gives "ga".
            if (q.part != null) return when (q.part) {
                "\u0995", "\u0996" -> "ka-kha"
                "\u0997" -> "ga"
                else -> "gha"
            }
            val kind = world.occurrencesOf(q.canonicalQuestionId).firstOrNull()?.kind
            return if (kind == "mcq") "mcq" else "ga"
        }


        /**
         * The entry's stored hash wins. Otherwise a multiple-choice question hashes its key label
         * with the option lines, and a written question hashes the matching part's answer and
         * solution. It uses the occurrence's own answer and solution when the question has no part
         * or the part is not found.
         */
        fun keyHashFor(q: QKey): String {
            val ref = world.entry(q.freshKey)
            ref?.entry?.keyHash?.let { return it }
            // 池外的题：取第一个带答案信息的出处现算；找不到或计算失败时退回全零占位哈希
            val occ = world.occurrencesOf(q.canonicalQuestionId)
                .firstOrNull { it.keyLabel != null || it.parts.isNotEmpty() || it.solution.isNotEmpty() }
                ?: return "kh1:" + "0".repeat(64)
            return runCatching {
                if (occ.kind == "mcq") KeyHash.mcq(occ.keyLabel ?: "",
                    occ.options.map { world.lines(it.lines) })
                else {
                    val part = q.part?.let { p -> occ.parts.firstOrNull { it.label == p } }
                    KeyHash.written(q.part, world.lines(part?.answer ?: occ.answer),
                        world.lines(part?.solution ?: occ.solution))
                }
            }.getOrDefault("kh1:" + "0".repeat(64))
        }

        /**
         * Sets the tone in this order: skip, sure-correct, other correct, partial mark, hyper,
         * wrong. For example, a SURE wrong answer in a mission item on a non-scout phase, with key
         * support other than one, gives Hyper.
         */
        fun feedback(c: Cur, outcome: Outcome, confidence: Confidence?, mark: SelfMark?) {
            val e = world.entry(c.key)?.entry
            val keySupportOne = e?.keySupport?.n == 1
            // 自信却答错：有自评时看自评是否为零分，否则看判分结果
            val sureWrong = confidence == Confidence.SURE &&
                (if (mark != null) mark == SelfMark.NONE else outcome == Outcome.INCORRECT)
            val mode = c.task.mode
            // A scout-phase item can turn hyper only when its topic is marked covered.
            val covered = c.cellId?.let { world.cell(it) }?.let { derived().topics[it.topicId]?.covered } == true
            val hyper = sureWrong && (mode == AnswerMode.MISSION || mode == AnswerMode.REVIEW) && !keySupportOne &&
                (c.task.phase != Phase.SCOUT || covered)
            c.tone = when {
                outcome == Outcome.SKIPPED -> FeedbackTone.Neutral
                outcome == Outcome.CORRECT && confidence == Confidence.SURE -> FeedbackTone.Right
                outcome == Outcome.CORRECT -> FeedbackTone.Guess
                mark == SelfMark.PARTIAL -> FeedbackTone.Neutral
                hyper -> FeedbackTone.Hyper
                else -> FeedbackTone.Wrong
            }.name
            c.revealed = true
            // A wrong, skipped or partial answer opens at the first solution line. With no lines
            // it is set to -1, which feedbackView reads as having no SolutionNext action.
            if (outcome != Outcome.CORRECT) c.solutionShown = if (solutionLines(c) > 0) 1 else -1
            // 任务中自信答错、本节新题还够时，在三题之后补插一道同节题（每节只补一次）
            if (sureWrong && !keySupportOne && mode == AnswerMode.MISSION && c.cellId != null
                && c.task.phase != Phase.SCOUT && c.cellId !in session.reinserted
                && guard().freshLeft(c.cellId!!) >= REINSERT_MIN_FRESH) {
                c.hyperSoon = true; session.reinserted.add(c.cellId!!)
                // Placed after the current task and the two following it. size - 1 keeps it ahead
                // of the final summary task. For example, cursor 4 with 6 tasks gives index min(7,
                // 5) = 5.
                session.plan.add(min(session.cursor + 3, session.plan.size - 1),
                    Task("item", cellId = c.cellId, phase = Phase.REINSERT, mode = AnswerMode.MISSION,
                        purpose = Purpose.LOOP))
                session.inserted++
            }
            session.view = "feedback"
        }

        /**
         * The item count for the header comes from the plan, and the current position is done + 1.
         * In the late window it also adds the number of item tasks left and their minutes: 8.0 per
         * boss task and 1.5 per other task, so three plain items pass 4.5 to minutesOf.
         */
        fun header(t: Task?, cellId: String?): ItemHeader {
            val entry = session.cur?.key?.let { world.entry(it) }?.entry
            // 深夜时段额外给出剩余题数与预计分钟数
            val late = if (StudyTime.inLateWindow(now, zone, profile)) {
                val items = session.plan.drop(session.cursor).filter { it.isItem }
                items.size to TodayPlanner.minutesOf(items.sumOf { if (it.t == "boss") 8.0 else 1.5 })
            } else null
            val tag = if (entry?.unreviewed == true) ReviewTag.Unreviewed else ReviewTag.Reviewed
            // The topic comes from the task first, then the cell, then the session.
            val topicId = t?.topicId ?: cellId?.let { world.cell(it) }?.topicId ?: session.topicId
            return ItemHeader(session.modeLabel, session.planned, session.done, session.done + 1,
                session.inserted, tag, topicId, cellId, late?.first, late?.second)
        }

        /**
         * The extra panels pass through to the card unchanged. revealed is also set after a
         * solution hint, before any grading.
         */
        fun cardState(c: Cur, extraPanels: List<CardPanel> = emptyList()): CardState {
            val occ = world.occurrence(c.occurrenceId)
            val optionStates = HashMap<String, String>()
            // 选择题着色：已判分时标出正确/所选错误/其余，未判分或有冲突时只标所选
            if (occ != null && occ.kind == "mcq" && c.selected != null) {
                if (!c.conflict && !c.ungraded && c.outcome != null) {
                    val keyLabel = cards.keyLabelOn(occ, world.entry(c.key)?.entry,
                        world.entry(c.key)?.entry?.keyOptionHash ?: cards.offPoolKeyHash(parseKey(c.key)))
                    for (option in occ.options) {
                        optionStates[option.label] = if (option.label == keyLabel) "correct"
                        else if (option.label == c.selected) "wrong" else "dim"
                    }
                } else {
                    optionStates[c.selected!!] = "selected"
                }
            }
            return CardState(revealed = c.revealed || c.hintRevealed, optionStates = optionStates,
                solutionShown = c.solutionShown, panels = extraPanels)
        }


        /**
         * Builds the view from the stored view name. "summary", "boundary" and any unknown view
         * all render the summary.
         */
        fun render(): SessionView {
            val cur = s.cur
            val task = s.viewTask
            return when (s.view) {
                "intro" -> if (task?.kind == "boss") SessionView.Intro(
                    kind = IntroKind.Boss,
                    title = "বস চ্যালেঞ্জ",
                    body = "বস চ্যালেঞ্জ: বইয়ের একটা পূর্ণ সৃজনশীল প্রশ্ন · প্রতিটি অংশ খাতায় লেখো",
                    cta = "শুরু করো",
                    review = ReviewTag.Reviewed,
                ) else SessionView.Intro(
                    kind = IntroKind.Scout,
                    title = "যাচাই রাউন্ড",
                    body = "যা পারো তাতে সময় নষ্ট করব না, বাকিগুলো দিয়েই শুরু। না পড়া থাকলেও একবার ভেবে দেখো — ভুল হলে কোনো ক্ষতি নেই।",
                    cta = "চলো দেখি",
                    review = ReviewTag.Reviewed,
                )

                "read" -> {
                    val topicId = task?.topicId
                    val read = if (task != null && topicId != null) engine.derivation.read(topicId, myBooks) else null
                    SessionView.ReadBlock(
                        topicId = task?.topicId ?: "",
                        chapterId = read?.chapterId ?: "",
                        anchor = read?.firstAnchor ?: "",
                        sectionTitle = task?.topicId?.let { world.topicTitle(it) } ?: "",
                        pageRange = read?.pageRange ?: "",
                        minutes = 5,
                    )
                }

                "boss" -> {                     // one boss part at a time
                    // The index is clamped into the part list, so after the last part the final
                    // part is still shown. Parts before the index are marked done.
                    val parts = cur!!.bossParts
                    val cq = cur.bossCq!!
                    val idx = cur.bossIndex.coerceAtMost(parts.size - 1).coerceAtLeast(0)
                    val part = parts.getOrNull(idx)
                    val state = CardState(
                        kind = "boss",
                        revealed = cur.bossRevealed,
                        currentPart = part,
                        doneParts = parts.take(idx).toSet(),
                        revealedParts = if (cur.bossRevealed) listOfNotNull(part) else null,
                    )
                    SessionView.SelfCheck(
                        header = header(task, null),
                        cardJson = cards.card(QKey(cq, null), myBooks, profile.bilingual, profile.reduceMotion, state),
                        stage = if (cur.bossRevealed) SelfCheckStage.Revealed else SelfCheckStage.Attempt,
                        confidence = if (cur.bossRevealed) cur.partRecords.getOrNull(idx)?.confidence else null,
                        guide = guideFor(QKey(cq, part), cur),
                        levelName = if (part != null) (levelName(QKey(cq, part))) else null,
                        hintsShown = 0,
                        hintsTotal = 0,
                        askAllowed = true,
                        bossPart = idx + 1,
                        bossParts = parts.size,
                    )
                }

                "worked" -> {                       // the solved example, revealed line by line
                    // lastStep becomes true once every solution line is shown, and the call to
                    // action changes with it.
                    val total = exampleLines(cur!!)
                    SessionView.Worked(
                        header = header(task, cur.cellId),
                        cardJson = cards.card(parseKey(cur.key), myBooks, profile.bilingual, profile.reduceMotion, CardState(kind = "example", revealed = false, solutionShown = cur.solutionShown)),
                        lastStep = cur.solutionShown >= total,
                        cta = if (cur.solutionShown >= total) "এবার নিজে করো" else "পরের লাইন",
                    )
                }

                "selfcheck" -> {                    // self-graded item: attempt first, then reveal
                    // The stage follows the revealed flag, which the first confidence input sets.
                    val key = parseKey(cur!!.key)
                    val entry = world.entry(cur.key)?.entry
                    SessionView.SelfCheck(
                        header = header(task, cur.cellId),
                        cardJson = cards.card(key, myBooks, profile.bilingual, profile.reduceMotion, cardState(cur)),
                        stage = if (cur.revealed) SelfCheckStage.Revealed else SelfCheckStage.Attempt,
                        confidence = cur.confidence,
                        guide = guideFor(key, cur),
                        levelName = levelName(key),
                        hintsShown = cur.hints,
                        hintsTotal = entry?.hints?.size ?: 0,
                        askAllowed = true,
                        bossPart = null,
                        bossParts = null,
                    )
                }

                "question" -> {                     // multiple-choice question
                    // nextHintIsReveal tells the screen that the next hint is a solution hint that
                    // will reveal the answer.
                    val entry = world.entry(cur!!.key)
                    val occ = world.occurrence(cur.occurrenceId)
                    SessionView.Question(
                        header = header(task, cur.cellId),
                        cardJson = cards.card(parseKey(cur.key), myBooks, profile.bilingual, profile.reduceMotion, cardState(cur)),
                        input = InputUi.Choice(occ?.options?.map { it.label } ?: emptyList(), cur.selected),
                        hintsShown = cur.hints,
                        hintsTotal = entry?.entry?.hints?.size ?: 0,
                        nextHintIsReveal = entry?.entry?.hints?.getOrNull(cur.hints)?.kind == "solution",
                        skipLabel = "জানি না",
                        skipProminent = true,
                        askAllowed = true,
                    )
                }

                "feedback" -> feedbackView(cur!!, task)

                "bossResult" -> {                   // boss scorecard, one row per part
                    // The result comes from the stored JSON; a missing result reads as not passed
                    // with 0 XP.
                    val res = cur!!.bossResult
                    val passed = res?.optBoolean("passed") ?: false
                    val xp = res?.optInt("xp") ?: 0
                    SessionView.BossResult(
                        passed = passed,
                        allCorrect = cur.partRecords.all { !it.skipped && it.mark == SelfMark.FULL },
                        parts = cur.partRecords.map { p ->
                            val ring = ringOfPart(p.part)
                            val cq = cur.bossCq!!
                            val review = world.entry(QKey(cq, p.part).freshKey)
                            BossPartUi(
                                part = ring,
                                patternId = review?.cell?.cellId ?: "",
                                outcome = if (p.skipped) "skipped" else if (p.mark == SelfMark.FULL) "correct" else "incorrect",
                                confidence = p.confidence,
                                cardJson = cards.card(QKey(cq, p.part), myBooks, profile.bilingual, profile.reduceMotion, CardState(kind = "cq-part", revealed = true, currentPart = p.part)),
                            )
                        },
                        xp = xp,
                        sealable = passed,
                        message = when {
                            cur.bossPractice ->
                                "আগে দেখা বস চ্যালেঞ্জ · অনুশীলন"
                            passed ->
                                EngineCopy.bossPassed(xp)
                            // Reached when every part was marked FULL but the run did not pass, so
                            // at least one part was not given as SURE, or a part record is
                            // missing.
                            cur.partRecords.isNotEmpty() && cur.partRecords.all { !it.skipped && it.mark == SelfMark.FULL } ->
                                "সব অংশ ঠিক হয়েছে! শুধু কিছু অংশ আন্দাজে ছিল — নিশ্চিত হয়ে আরেকবার দিলেই পাস।"
                            else ->
                                "এখনো না — কিন্তু দেখো কোথায় আটকেছিলে:"
                        },
                    )
                }

                else -> summary()
            }
        }


    /** Builds the feedback card shown after an item has been answered, skipped or marked. */
    fun feedbackView(c: Cur, t: Task?): SessionView.Feedback {
      // Panels are added in this order: conflict, ungraded, correct, or else the miss panels with
      // the key, report, solution, teaching, read and other-books actions. Next is always added
      // last.
      val key = parseKey(c.key)
      val entry = world.entry(c.key)?.entry
      val occurrence = world.occurrence(c.occurrenceId)
      val tone = FeedbackTone.valueOf(c.tone ?: "Neutral")
      val panels = ArrayList<CardPanel>()
      val actions = ArrayList<FeedbackAction>()
      val keySupportOne = entry?.keySupport?.n == 1
      c.task.mode
      val unassisted = c.assists.isEmpty()
      if (c.conflict) {
        panels.add(
            CardPanel(
                "conflict",
                "\u09ac\u0987\u0997\u09c1\u09b2\u09cb\u09a4\u09c7 \u0989\u09a4\u09cd\u09a4\u09b0 \u0986\u09b2\u09be\u09a6\u09be",
                "\u0995\u09cb\u09a8\u099f\u09be \u09a0\u09bf\u0995, \u09b6\u09bf\u0995\u09cd\u09b7\u0995\u09c7\u09b0 \u09b8\u09be\u09a5\u09c7 \u09ae\u09bf\u09b2\u09bf\u09df\u09c7 \u09a8\u09be\u0993",
            ))
      } else if (c.ungraded) {
        val text = if (cards.hasAnswer(key))
          "\u098f\u0987 \u09aa\u09cd\u09b0\u09b6\u09cd\u09a8\u09c7\u09b0 \u0989\u09a4\u09cd\u09a4\u09b0 \u0985\u09cd\u09af\u09be\u09aa \u098f\u0996\u09a8\u09cb \u09a8\u09bf\u099c\u09c7 \u09ae\u09c7\u09b2\u09be\u09a4\u09c7 \u09aa\u09be\u09b0\u09c7 \u09a8\u09be \u2014 \u09ac\u0987\u09df\u09c7\u09b0 \u0989\u09a4\u09cd\u09a4\u09b0\u09c7\u09b0 \u09b8\u09be\u09a5\u09c7 \u09a8\u09bf\u099c\u09c7 \u09ae\u09bf\u09b2\u09bf\u09df\u09c7 \u09a8\u09be\u0993"
        else
          "\u09ac\u0987\u09df\u09c7 \u0989\u09a4\u09cd\u09a4\u09b0 \u099b\u09be\u09aa\u09be \u09a8\u09c7\u0987"
        panels.add(CardPanel("neutral", text, null))
      } else if (c.outcome == Outcome.CORRECT) {
        // An assisted answer gets the assisted text even when it was SURE, while its tone comes
        // only from outcome and confidence.
        val text = if (!unassisted) "\u09a0\u09bf\u0995 \u00b7 \u09b8\u09be\u09b9\u09be\u09af\u09cd\u09af\u09c7"
        else if (c.confidence == Confidence.SURE) "\u09a0\u09bf\u0995"
        else "\u09a0\u09bf\u0995 \u00b7 \u0986\u09a8\u09cd\u09a6\u09be\u099c\u09c7"
        val kind = if (tone == FeedbackTone.Guess) "guess" else "right"
        panels.add(CardPanel(kind, text, null, true))
      } else {
        // A skip in the scout phase gets different text from a skip anywhere else.
        val panel = if (c.outcome == Outcome.SKIPPED) {
          val text = if (c.task.phase == Phase.SCOUT)
            "\u09ab\u09be\u0981\u0995 \u09b0\u09be\u0996\u09b2\u09be\u09ae"
          else
            "\u09a6\u09c7\u0996\u09c7 \u09a8\u09be\u0993"
          CardPanel("neutral", text, null, true)
        } else if (c.selfMark == SelfMark.PARTIAL) {
          CardPanel(
              "neutral",
              "\u0995\u09bf\u099b\u09c1\u099f\u09be \u09ae\u09bf\u09b2\u09c7\u099b\u09c7",
              "\u09ac\u09be\u0995\u09bf\u099f\u09be \u09ac\u0987\u09df\u09c7\u09b0 \u0989\u09a4\u09cd\u09a4\u09b0\u09c7 \u09a6\u09c7\u0996\u09c7 \u09a8\u09be\u0993",
              true)
        } else {
          CardPanel("wrong", "\u09ad\u09c1\u09b2", null, true)
        }
        panels.add(panel)
        // MCQs also show the printed key's label and where it is printed.
        if (occurrence != null && occurrence.kind == "mcq") {
          val answer = cards.answerFor(key, occurrence, entry)
          val label = cards.keyLabelOn(occurrence, entry, entry?.keyOptionHash ?: cards.offPoolKeyHash(key))
          // The key panel appears only when both the printed answer and its option label are
          // found.
          if (answer != null && label != null) {
            val text = PrintedCopy.answerPanel(
                label,
                world.bookTitle(answer.second.bookId),
                cards.pageOf(answer.first),
                answer.third)
            panels.add(CardPanel("neutral", text, null))
          }
        }
        // A key backed by a single source can be reported by the student.
        if (keySupportOne) {
          val bookTitle = entry?.let { world.keyOccurrence(it) }?.bookId?.let { world.bookTitle(it) } ?: ""
          // When no printed answer exists but aiFor returns one, the text marks the key as
          // AI-sourced; otherwise it names the book behind the single source.
          val text = if (!cards.hasPrintedAnswer(key) && cards.aiFor(key) != null)
            "\u098f\u099f\u09bf AI-\u098f\u09b0 \u0989\u09a4\u09cd\u09a4\u09b0, \u09ac\u0987\u09df\u09c7\u09b0 \u09a8\u09df \u00b7 \u09ad\u09c1\u09b2 \u09ae\u09a8\u09c7 \u09b9\u09b2\u09c7 \u099c\u09be\u09a8\u09be\u0993"
          else
            PrintedCopy.keySupportOne(bookTitle)
          panels.add(CardPanel("neutral", text, null))
          // The report payload names the question and its part, with JSON null for a whole
          // question.
          val payload = JSONObject()
              .put("canonicalQuestionId", key.canonicalQuestionId)
              .put("part", key.part ?: JSONObject.NULL)
              .toString()
          actions.add(FeedbackAction.ReportAnswer(payload))
        }
        val lineCount = solutionLines(c)
        val solutionShown = c.solutionShown
        // SolutionNext is offered only while lines remain; -1 from feedback keeps it out entirely.
        if (solutionShown >= 0 && solutionShown < lineCount) {
          actions.add(FeedbackAction.SolutionNext)
        }
        val teaching = teaching(key)
        if (teaching != null) {
          actions.add(teaching)
        }
        val cellId = c.cellId
        if (cellId != null) {
          val cell = world.cell(cellId)
          if (cell != null) {
            // The read target uses the cell's board topic and subtopic.
            actions.add(FeedbackAction.ReadTopic(engine.readTarget(cell.board.topicId, cell.cell.subtopicId)))
          }
        }
        val otherBooks = otherBooks(key)
        if (otherBooks != null) {
          actions.add(FeedbackAction.OtherBooks(otherBooks))
        }
      }
      // Next is the only action on conflict, ungraded and correct feedback.
      actions.add(FeedbackAction.Next("\u09aa\u09b0\u09c7\u09b0\u099f\u09be"))
      val milestones = c.milestones
      // Closing, reclosing or sealing a cell all count as closing for the feedback view.
      val closesCell = milestones.any {
        it.kind == MilestoneKind.CELL_CLOSED || it.kind == MilestoneKind.CELL_RECLOSED || it.kind == MilestoneKind.SEALED
      }
      val header = header(t, c.cellId)
      val card = cards.card(key, myBooks, profile.bilingual, profile.reduceMotion, cardState(c, panels))
      val topicId = c.cellId?.let { world.cell(it) }?.topicId
      val snapshot = board(topicId)
      val hit = hitOf(c)
      return SessionView.Feedback(header, card, tone, actions, milestones, closesCell, snapshot, hit)
    }

    /** The cell state change caused by this answer, or null when the item has no cell. */
    fun hitOf(c: Cur): CellHit? {
      // Null for skips, conflicts and ungraded items, because record fills the before and after
      // states only for unskipped answers on a cell with a topic.
      val hitBefore = c.hitBefore ?: return null
      val hitAfter = c.hitAfter ?: return null
      var hit: CellHit? = null
      val cellId = c.cellId
      if (cellId != null) {
        val topicId = world.cell(cellId)?.topicId
        if (topicId != null) {
          hit = CellHit(topicId, cellId, hitBefore, hitAfter, c.outcome == Outcome.CORRECT,
              c.confidence == Confidence.GUESS, c.hitAssisted, c.hitCounted)
        }
      }
      return hit
    }

    /** Opens the teaching item that confirmedly answers [q], preferring one from the student's own books. */
    fun teaching(q: QKey): FeedbackAction.OpenTeaching? {
      // Uses only confirmed answering items for this part or for the whole question, each looked
      // up in the first paper that contains it. Items from the student's own books come first. The
      // last argument tells whether the world resolves the item's first line.
      val answeredBy = world.occurrencesOf(q.canonicalQuestionId).flatMap { occurrence ->
        occurrence.answeredBy.filter { it.confirmed && (it.part == null || it.part == q.part) }
      }
      val items = answeredBy.mapNotNull { by ->
        world.papers.firstNotNullOfOrNull { it.paper.items[by.itemId] }
      }.distinct()
      val item = items.firstOrNull { item -> myBooks.any { it.bookId == item.chapter.bookId } }
          ?: items.firstOrNull()
          ?: return null
      val line = item.lines.firstOrNull() ?: return null
      return FeedbackAction.OpenTeaching(line.value, item.chapter.bookId, world.line(line) != null)
    }

    /** The first concept behind [q] that has alternates listed in at least two entries of some paper's index. */
    fun otherBooks(q: QKey): String? {
      // Unlike teaching, this keeps confirmed items for any part of the question.
      val answeredBy = world.occurrencesOf(q.canonicalQuestionId).flatMap { occurrence ->
        occurrence.answeredBy.filter { it.confirmed }
      }
      val items = answeredBy.mapNotNull { by ->
        world.papers.firstNotNullOfOrNull { it.paper.items[by.itemId] }
      }
      return items.map { it.conceptKey }.firstOrNull { conceptKey ->
        world.papers.any { (it.index.alternatesFor(conceptKey)?.entries?.size ?: 0) >= 2 }
      }
    }


        /** The label of the question's part: the paper's own level names first,
         *  then the printed ones. null when the question has no part or no name
         *  is found for it. */
        fun levelName(q: QKey): String? {
            // Names come from the first paper's vocabulary, then from PrintedCopy.LEVELS, and read
            // as "part · name".
            val part = q.part ?: return null
            val names =
                world.papers.firstOrNull()?.paper?.vocab?.cqLevelNames.orEmpty()
            val bn = names[part] ?: PrintedCopy.LEVELS[part] ?: return null
            return "$part · $bn"
        }

        /** The guide text for the question's part; every other question gets the
         *  short-answer guide. */
        fun guideFor(q: QKey, c: Cur): String {
            val occ = world.occurrence(c.occurrenceId)
            // Each of the four part labels has its own guide key. Every other question uses the
            // short-answer guide.
            return when {
                q.part == "ক" -> config.copy("guide.ka")
                q.part == "খ" -> config.copy("guide.kha")
                q.part == "গ" -> config.copy("guide.ga")
                q.part == "ঘ" -> config.copy("guide.gha")
                occ?.kind == "short" || occ?.kind == "written" -> config.copy("guide.short")
                else -> config.copy("guide.short")
            }
        }

        /**
         * One CellUi per board cell. A cell's changed flag is set when its state at the start
         * differs from its current state; cells with no start state are never marked.
         */
        fun board(topicId: String?): BoardSnapshot? {
            topicId ?: return null
            val td = derived().topics[topicId] ?: return null
            val tm = world.board(topicId) ?: return null
            val board = tm.second
            return BoardSnapshot(
                topicId,
                board.cells.map { ix ->
                        val cd = td.cells[ix.cellId]
                        CellUi(
                            ix.cellId,
                            ringOfPrinted(ix.ring),
                            ix.wedge,
                            cd?.state ?: CellState.EMPTY,
                            cd?.review?.due == true,
                            // Changed since the session started.
                            s.startStates[ix.cellId].let { st ->
                                st != null && st != cd?.state?.name
                            },
                        )
                },
                td.bossPassed,
                td.sealed,
            )
        }

        /**
         * Tally rows appear only for non-zero counts. Reclosed cells count towards "truly closed"
         * here, while closedDone further down counts only first closes.
         */
        fun summary(): SessionView.Summary {
            val ms = s.milestones
            val trulyClosed = ms.count { it.kind == MilestoneKind.CELL_CLOSED || it.kind == MilestoneKind.CELL_RECLOSED }
            val xp = ms.sumOf { it.xp }
            val tally = mutableListOf<SummaryRow>().apply {
                if (s.sure > 0) add(SummaryRow("ঠিক (নিশ্চিত)", bnDigits(s.sure.toString()), FeedbackTone.Right))
                if (s.assistedRight > 0) add(SummaryRow("সাহায্যে ঠিক", bnDigits(s.assistedRight.toString()), FeedbackTone.Neutral))
                if (s.guess > 0) add(SummaryRow("ঠিক (আন্দাজে)", bnDigits(s.guess.toString()), FeedbackTone.Guess))
                if (s.wrong > 0) add(SummaryRow("এখনো না", bnDigits(s.wrong.toString()), FeedbackTone.Wrong))
                if (s.skippedCount > 0) add(SummaryRow("জানি না", bnDigits(s.skippedCount.toString()), FeedbackTone.Neutral))
                if (trulyClosed > 0) add(SummaryRow("এখন পারো", EngineCopy.countXp(trulyClosed, xp), FeedbackTone.Right))
            }
            val d = derived()
            val scoutedSet = s.plan.filter { it.phase == Phase.SCOUT && it.cellId != null }
                .mapNotNull { it.cellId }.distinct()
            // A quick check never gets the scout summary, even if its plan had scout tasks.
            val isScout = scoutedSet.isNotEmpty() && s.request !is SessionRequest.QuickCheck
            val holesFound = scoutedSet.count { id ->
                world.cell(id)?.let { d.topics[it.topicId]?.cells?.get(id)?.hole } == true
            }
            // A quick check always gets its own note. Otherwise a session with nothing answered or
            // shown, and no read or boss task, gets the empty note, then the scout summary, then a
            // general closing line.
            val promptNote = when {
                s.request is SessionRequest.QuickCheck ->
                    if (s.answered == 0) s.emptyNote ?: "এই অংশের ছাপা প্রশ্ন বইগুলোতে পাওয়া যায়নি"
                    else "ঝাঁঝরা করা শেষ!"
                s.answered == 0 && s.shownUngraded == 0 &&
                    s.plan.none { it.t == "read" || it.t == "boss" } ->
                        s.emptyNote ?: "এখন করার মতো নতুন প্রশ্ন নেই — বোর্ডের জন্য প্রশ্নগুলো রাখা আছে"
                isScout -> EngineCopy.summaryScout(holesFound)
                else -> "এই সেশন শেষ!"
            }
            // The checks run in order. The last one needs at least three unskipped answers and no
            // skips, for example 3 answered and 0 skipped.
            val praise = when {
                s.hintThenSolo -> "হিন্ট নিয়ে পরেরটা নিজে করেছ — এটাই ঠিক কৌশল।"
                s.recovered -> "ভুল থেকে ঠিকটায় গিয়েছ — এভাবেই শেখা মাথায় বসে।"
                s.answered - s.skippedCount >= 3 && s.skippedCount == 0 ->
                    "প্রতিটা প্রশ্নে মন দিয়ে চেষ্টা করেছ — এটাই আসল অনুশীলন।"
                else -> null
            }
            // Late-window offer: at least 45 minutes of late activity, or today
            // already counts as a study day.
            val nowInLate = StudyTime.inLateWindow(now, zone, profile)
            // Late activity is compared against SLEEP_AFTER_MINUTES converted to milliseconds. The
            // session's unreported active time is passed in, so it counts too.
            val extra = if (nowInLate) {
                val lateMs = Nudges.lateActiveMs(d, profile, now, zone, s.activeMs)
                lateMs >= TodayPlanner.SLEEP_AFTER_MINUTES * StudyTime.MINUTE_MS || d.week.studyDays.contains(today)
            } else {
                false
            }
            // This session's misses whose recheck or repair falls on tomorrow.
            val tomorrow = StudyTime.plusDays(today, 1)
            // Only cells whose re-check or repair day is exactly tomorrow are kept.
            val burn = s.missedCells.filter { id ->
                val cd = world.cell(id)?.let { d.topics[it.topicId]?.cells?.get(id) }
                cd != null && (cd.recheckDay == tomorrow || cd.repairDay == tomorrow)
            }
            // Cells that were empty when the session started and are no longer empty.
            val filledFresh = s.startStates.count { (id, st) ->
                st == "EMPTY" &&
                    (world.cell(id)?.let { d.topics[it.topicId]?.cells?.get(id)?.state ?: CellState.EMPTY }
                        ?: CellState.EMPTY) != CellState.EMPTY
            }
            val closedDone = s.milestones.count { it.kind == MilestoneKind.CELL_CLOSED }
            // The correct count adds sure, assisted and guessed answers; answered also includes
            // skips.
            return SessionView.Summary(
                promptNote,
                tally,
                praise,
                board(s.topicId),
                EngineCopy.progressLine(filledFresh, closedDone),
                nowInLate,
                nowInLate && extra,
                burn.size,
                xp,
                s.sure + s.assistedRight + s.guess,
                s.answered,
                burn,
            )
        }
    }

    companion object {
        /**
         * A gap of up to two minutes between inputs counts as active time.
         */
        const val ACTIVE_GAP_MS = 120_000L
        const val PATTERN_PRACTICE_ITEMS = 3
        const val REINSERT_GAP = 2
        /**
         * A sure-wrong mission answer gets another item from its cell only when at least this many
         * fresh entries remain in the cell.
         */
        const val REINSERT_MIN_FRESH = 3

        /**
         * The "cq:" prefix is optional, and a '#' splits off the part. For example, "cq:abc#x"
         * gives ("abc", "x"), while "abc" gives ("abc", null).
         */
        fun parseKey(key: String): QKey {
            val body = key.removePrefix("cq:")
            val hash = body.indexOf('#')
            return if (hash < 0) QKey(body, null) else QKey(body.substring(0, hash), body.substring(hash + 1))
        }

        /**
         * Each printed ring maps to one board ring: MCQ shows as Ring.KA and KA_KHA as Ring.KHA.
         */
        fun ringOfPrinted(r: PrintedRing): Ring = when (r) {
            PrintedRing.MCQ -> Ring.KA
            PrintedRing.KA_KHA -> Ring.KHA
            PrintedRing.GA -> Ring.GA
            PrintedRing.GHA -> Ring.GHA
        }

        /**
         * Any label other than the first three, including the fourth, maps to GHA.
         */
        fun ringOfPart(part: String): Ring = when (part) {
            "ক" -> Ring.KA
            "খ" -> Ring.KHA
            "গ" -> Ring.GA
            else -> Ring.GHA
        }

        /**
         * Reads progress from the stored session without a Run, so it emits no events and changes
         * nothing. itemsLeft is reported as at least 1. For example, 5 planned items, no
         * insertions and 3 done give a total of 5. upcoming counts the item, boss and resolve
         * tasks after the current one.
         */
        fun progress(state: SessionState): SessionProgress? {
            val session = BS.parse(state.json) ?: return null
            val itemsLeft = session.plan.drop(session.cursor).count { it.isItem }
            val planned = maxOf(session.planned, session.plan.count { it.isItem })
            val total = maxOf(session.inserted + planned, session.done)
            val upcoming = session.plan.drop(session.cursor + 1)
                .count { it.t == "item" || it.t == "boss" || it.t == "resolve" }
            return SessionProgress(
                session.request,
                session.day,
                session.done,
                total,
                maxOf(1, itemsLeft),
                session.ended,
                planned,
                session.inserted,
                upcoming,
            )
        }
    }
}
