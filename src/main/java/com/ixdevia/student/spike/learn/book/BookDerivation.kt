/*
 * Replays the learning log into the state the book screens read. derive creates one BookCellFold
 * per cell, then walks the events in history order: answers feed their cell's fold, the changes
 * the fold reports become milestones, and boss passes and seals are tracked alongside. Only after
 * the replay, when every fold is final, are per-topic statuses built with their next mission step;
 * readiness then reads those statuses. The folds, milestones, bossPassed and seal sets are local
 * to one derive call and are mutated as events arrive. The result is wrapped in Derived together
 * with a BookState that book() later recovers.
 */
package com.ixdevia.student.spike.learn.book

import com.ixdevia.student.spike.learn.bookdata.MyBook
import com.ixdevia.student.spike.learn.config.ProductConfig
import com.ixdevia.student.spike.learn.engine.AnswerV2
import com.ixdevia.student.spike.learn.engine.BossAvailability
import com.ixdevia.student.spike.learn.engine.BossEventV2
import com.ixdevia.student.spike.learn.engine.BookReadiness
import com.ixdevia.student.spike.learn.engine.Bucket
import com.ixdevia.student.spike.learn.engine.Calibration
import com.ixdevia.student.spike.learn.engine.CalibrationReport
import com.ixdevia.student.spike.learn.engine.CellState
import com.ixdevia.student.spike.learn.engine.CellStatus
import com.ixdevia.student.spike.learn.engine.Confidence
import com.ixdevia.student.spike.learn.engine.CqSelfMarkV2
import com.ixdevia.student.spike.learn.engine.Derivation
import com.ixdevia.student.spike.learn.engine.Derived
import com.ixdevia.student.spike.learn.engine.History
import com.ixdevia.student.spike.learn.engine.LearningEvent
import com.ixdevia.student.spike.learn.engine.Milestone
import com.ixdevia.student.spike.learn.engine.MilestoneKind
import com.ixdevia.student.spike.learn.engine.Mission
import com.ixdevia.student.spike.learn.engine.MissionStep
import com.ixdevia.student.spike.learn.engine.Outcome
import com.ixdevia.student.spike.learn.engine.PastQuestions
import com.ixdevia.student.spike.learn.engine.ReadinessReport
import com.ixdevia.student.spike.learn.engine.RestDayEvent
import com.ixdevia.student.spike.learn.engine.ReviewStatus
import com.ixdevia.student.spike.learn.engine.StudyTime
import com.ixdevia.student.spike.learn.engine.TopicReadiness
import com.ixdevia.student.spike.learn.engine.TopicStatus
import com.ixdevia.student.spike.learn.index.CellLabel
import com.ixdevia.student.spike.learn.index.IndexBoard
import com.ixdevia.student.spike.learn.store.Profile
import java.time.ZoneId

/**
 * The cast throws unless bookState holds a BookState, so this only works on a Derived whose
 * bookState was set, as derive does below.
 */
fun book(d: Derived): BookState = d.bookState as BookState

/**
 * Folds the learning log over the loaded books: every cell's lifecycle ([BookCellFold]), the
 * milestones and XP they earn, each topic's board and next mission step, the week, calibration
 * and readiness. The replay runs in log order (`at`, then id), so the same log always derives
 * the same state.
 */
internal class BookDerivation(private val world: BookWorld, private val config: ProductConfig) {

    fun derive(events: List<LearningEvent>, profile: Profile, now: Long, zone: ZoneId): Derived {
        val history = History.of(events)
        val today = StudyTime.dayKey(now, zone)
        val h = BookHistory(history.events, world)
        // Freshness is used twice: during the replay through freshAt, and afterwards through
        // freshNow and freshFrom for today's cell statuses.
        val fresh = Freshness(world, h, BookStudyDays.of(h))
        val folds = LinkedHashMap<String, BookCellFold>()
        // Each fold receives the profile's exam date so that dueDay can pull reviews forward;
        // closableEver falls back to its default, taken from the cell's label.
        world.allCells().forEach { folds[it.cellId] = BookCellFold(it.cellId, it.cell.label, profile.examDate) }
        val milestones = ArrayList<Milestone>()
        val xp = BookXp()
        val bossPassed = LinkedHashSet<String>()
        // sealedNow holds the topics sealed at this point of the replay, while sealedOnce only
        // grows, so the SEALED milestone is earned at most once per topic.
        val sealedNow = HashSet<String>()
        val sealedOnce = HashSet<String>()

        // False when examId is null or no exam start is recorded for it.
        fun practiceOnly(examId: String?) = examId?.let { h.examStarts[it]?.practiceOnly } == true
        fun seal(topicId: String, at: Long, day: String) {
            // A topic that no longer meets the rules, for example after one of its cells reopens,
            // leaves sealedNow without a milestone.
            if (!sealed(topicId, folds, bossPassed)) { sealedNow -= topicId; return }
            // Example: seal, then a reopen unseals, then a reclose: sealedNow.add succeeds again
            // but sealedOnce.add fails, so no second milestone is added.
            if (sealedNow.add(topicId) && sealedOnce.add(topicId)) {
                milestones += Milestone(MilestoneKind.SEALED, at, day, topicId, null, null, BookXp.SEAL)
            }
        }

        for (e in history.events) when (e) {
            is AnswerV2 -> {
                // An answer whose question cannot be resolved is skipped entirely and is not even
                // kept in a fold's answers.
                val q = world.resolve(e.q, e.keyOccurrenceId) ?: continue
                // Answers on keys outside every pool drive no cell.
                val ref = world.entry(q.freshKey) ?: continue
                val fold = folds[ref.cell.cellId] ?: continue
                val topicId = ref.board.topicId
                // Besides the answer's end time, its start (at minus durationMs) is passed on.
                val isFresh = fresh.freshAt(q.freshKey, e.at, e.id, e.day, e.at - e.durationMs)
                // An answer given while the question sat in another cell stays in history only.
                val counts = e.cellId == null || e.cellId == ref.cell.cellId
                // True when the topic has no coverage record or is not marked covered.
                val scoutUncovered = h.coverage[topicId]?.covered != true
                // accept returns its changes in order, so milestones keep the order in which the
                // fold reached them.
                fold.accept(e, ref.entry, isFresh, counts, scoutUncovered, practiceOnly(e.examId)).forEach { change ->
                    milestones += milestoneOf(change, topicId, ref.cell.cellId)
                }
                // Sealing is rechecked after every answer because a close or a reopen can change
                // it.
                seal(topicId, e.at, e.day)
            }
            is CqSelfMarkV2 -> world.partCell(e.canonicalQuestionId, e.part)?.let { folds[it] }
                ?.selfMarked(e, practiceOnly(e.examId))
            is BossEventV2 -> if (e.passed && !e.practiceOnly) {
                // Only passed boss events that are not practice only reach here; the milestone's
                // XP comes from xp.boss for this topic and day.
                val topicId = world.topicId(e.topicId)
                bossPassed += topicId
                milestones += Milestone(MilestoneKind.BOSS_PASSED, e.at, e.day, topicId, null, null, xp.boss(topicId, e.day))
                seal(topicId, e.at, e.day)
            }
            else -> Unit
        }

        val topics = LinkedHashMap<String, TopicStatus>()
        for ((_, board) in world.boards) {
            // Several boards can share a topic id; only the first board met builds that topic's
            // status.
            if (board.topicId in topics) continue
            val cells = LinkedHashMap<String, CellStatus>()
            // Only cells that have a fold get a status.
            board.cells.forEach { cell -> folds[cell.cellId]?.let { cells[cell.cellId] = cellStatus(it, today, now, fresh) } }
            val mission = h.mission[board.topicId].orEmpty()
            val scoutDone = mission.any { it.milestone == SCOUT_COMPLETE }
            val readDone = mission.any { it.milestone == Mission.READ_DONE }
            val passed = board.topicId in bossPassed
            val isSealed = board.topicId in sealedNow
            topics[board.topicId] = TopicStatus(
                topicId = board.topicId,
                cells = cells,
                bossPassed = passed,
                sealed = isSealed,
                sealedOnce = board.topicId in sealedOnce,
                scoutDone = scoutDone,
                readDone = readDone,
                covered = h.coverage[board.topicId]?.covered,
                next = next(board, cells, scoutDone, readDone, passed, isSealed),
                noLoop = !board.loop,
                boss = when {
                    board.bosses.isEmpty() -> BossAvailability.None
                    // The boss counts as available when at least one boss question has never been
                    // presented.
                    board.bosses.any { fresh.presentationsOfQuestion(it.canonicalQuestionId).isEmpty() } -> BossAvailability.Available
                    else -> BossAvailability.SeenPracticeOnly
                },
            )
        }

        val week = StudyTime.weekKey(today)
        // xpWeek sums only the milestones whose day falls in the same week as today.
        val derived = Derived(
            topics = topics,
            milestones = milestones,
            xpTotal = milestones.sumOf { it.xp },
            xpWeek = milestones.filter { StudyTime.weekKey(it.day) == week }.sumOf { it.xp },
            week = BookWeeks.status(h, profile, today, history.events.filterIsInstance<RestDayEvent>()),
            calibration = calibration(h, today),
            due = BookReview.order(world, topics, today).map { it.first },
            continuousActiveMs = Derivation.continuousActiveMs(history, now),
            readiness = readiness(profile, topics, folds, h, now, zone),
        )
        derived.history = history
        derived.today = today
        // book() depends on this field; history and today are likewise attached after
        // construction.
        derived.bookState = BookState(world, h, fresh, folds, today, now, bossPassed,
            h.coverage.mapValues { it.value.covered })
        return derived
    }

    /** The reading step of a topic: its first read target in the student's books, else the first one. */
    fun read(topicId: String, myBooks: List<MyBook> = emptyList()): MissionStep.Read? {
        // Null when the topic has no board, or below when no read target remains.
        val (paper, board) = world.board(topicId) ?: return null
        // Targets pinned as disabled for this paper are never offered.
        val targets = board.read.filterNot { world.pinDisabled(paper, it.bookId, it.editionId) }
        // A target matching one of the student's books is preferred; a book with no edition
        // matches any edition of that book.
        val target = targets.firstOrNull { t ->
            myBooks.any { it.bookId == t.bookId && (it.editionId == null || it.editionId == t.editionId) }
        } ?: targets.firstOrNull() ?: return null
        val subtopics = board.cells.map { it.subtopicId }.toSet()
        // Only index sections in the target's book and edition that cover one of the board's
        // subtopics count.
        val sections = paper.index.sections.filter {
            it.subtopicId in subtopics && it.chapter.bookId == target.bookId && it.chapter.editionId == target.editionId
        }
        val first = world.printedLabel(target.firstLineRef.pageId)
        // The page label runs from the target's first line to the end of the last matching
        // section, for example "12–18", or is a single label such as "12" when both ends coincide
        // or no section matches.
        val last = sections.lastOrNull()?.to?.pageId?.let { world.printedLabel(it) } ?: first
        return MissionStep.Read(
            sections.map { it.subtopicId }.distinct(),
            board.chapterId,
            target.firstLineRef.value,
            if (first == last) first else "$first–$last",
        )
    }

    private fun cellStatus(fold: BookCellFold, today: String, now: Long, fresh: Freshness): CellStatus {
        // The assertion holds because folds are created from world.allCells.
        val ref = world.cell(fold.cellId)!!
        val live = world.live(ref, today)
        val closable = fold.label == CellLabel.CLOSABLE
        // A closable open cell whose every live question was met too recently waits for fresh ones.
        val needsFresh = closable && !fold.closed && live.isNotEmpty() && live.none { fresh.freshNow(it.freshKey, today) }
        // Only closed cells with an anchor day get a review; it is due once today reaches the day,
        // and level 3 or more marks maintenance.
        val review = if (fold.closed) fold.dueDay(today)?.let { (day, pulled) ->
            ReviewStatus(fold.level, day, today >= day, fold.level >= 3, pulled)
        } else null
        // closableToday asks closableTiming about each live question as a candidate, using that
        // question's distinct key and today's freshness.
        return CellStatus(
            patternId = fold.cellId,
            state = fold.state,
            everClosed = fold.everClosed,
            reopenCount = fold.reopenCount,
            countedDays = fold.e.map { it.a.day }.toSet(),
            hole = fold.hole,
            closableToday = live.any { fold.closableTiming(today, now, it.distinctKey, fresh.freshNow(it.freshKey, today)) },
            needsFresh = needsFresh,
            freshFrom = if (needsFresh) live.minOf { fresh.freshFrom(it.freshKey, today) } else null,
            recentAnswers = emptyList(),
            review = review,
            repairDay = fold.repairDay,
            recheckDay = fold.recheckDay,
            fixExamId = fold.fixExamId,
            lastQualifiedDay = fold.lastQualifiedDay,
            selfChecked = fold.closed && fold.closedSelf,
            keySupportOne = fold.closed && fold.closedKeySupportOne,
            label = world.topicTitle(ref.cell.subtopicId),
            recentAnswersV2 = fold.answers.takeLast(Derivation.RECENT_ANSWERS),
        )
    }

    /** The topic's next mission step: scout, read, fill the holes, the boss, then mixed rounds. */
    private fun next(
        board: IndexBoard,
        cells: Map<String, CellStatus>,
        scoutDone: Boolean,
        readDone: Boolean,
        bossPassed: Boolean,
        sealed: Boolean,
    ): MissionStep {
        // The checks run in priority order and the first match wins.
        if (sealed) return MissionStep.Sealed
        val scout = BookMission.scoutCells(world, board.topicId)
        // Scouting is offered only while it is not recorded done and every scout cell is still
        // empty.
        if (!scoutDone && scout.isNotEmpty() && scout.all { cells[it]?.state == CellState.EMPTY }) return MissionStep.Scout
        // When no read target exists, the topic falls through to the later steps.
        if (!readDone) read(board.topicId)?.let { return it }
        // Open cells are closable cells with a non-empty pool that are not closed.
        val open = board.cells.filter { it.label == CellLabel.CLOSABLE && it.pool.isNotEmpty() && cells[it.cellId]?.state != CellState.CLOSED }
        // Holes waiting for fresh questions are left out and handled by WaitFresh below.
        val holes = open.filter { cells[it.cellId]?.let { s -> s.hole && !s.needsFresh } == true }.map { it.cellId }
        if (holes.isNotEmpty()) return MissionStep.Fill(BookMission.pickHoles(world, holes, cells))
        // The boss is offered only once no closable cell remains open.
        if (open.isEmpty() && board.bosses.isNotEmpty() && !bossPassed) return MissionStep.Boss
        // A mixed round is built from all cells with a pool, but only when some open cell could
        // close today.
        if (open.any { cells[it.cellId]?.closableToday == true }) {
            val mixed = BookMission.mixedComposition(world, board.cells.filter { it.pool.isNotEmpty() }.map { it.cellId }, cells)
            if (mixed.isNotEmpty()) return MissionStep.Mixed(mixed)
        }
        // Waits until the earliest day on which any open cell has a fresh question again.
        open.mapNotNull { cells[it.cellId]?.freshFrom }.minOrNull()?.let { return MissionStep.WaitFresh(it) }
        // Sealed is also returned here when no cell is open but sealed() failed, for example a
        // topic with no closable cell at all.
        return if (open.isEmpty()) MissionStep.Sealed else MissionStep.WaitNextDay
    }

    /** Sealed: every closable cell of the topic closed, and its boss passed when it has one. */
    private fun sealed(topicId: String, folds: Map<String, BookCellFold>, bossPassed: Set<String>): Boolean {
        val board = world.board(topicId)?.second ?: return false
        // A topic without any closable cell that has a pool is never sealed.
        val closable = board.cells.filter { it.label == CellLabel.CLOSABLE && it.pool.isNotEmpty() }
        return closable.isNotEmpty() && closable.all { folds[it.cellId]?.closed == true } &&
            (board.bosses.isEmpty() || topicId in bossPassed)
    }

    /**
     * A first close earns CLOSE, each later close RECLOSE, a reopen nothing, and a completed
     * review REVIEW.
     */
    private fun milestoneOf(change: BookCellChange, topicId: String, cellId: String): Milestone = when (change) {
        is BookCellChange.Closed -> if (change.first) {
            Milestone(MilestoneKind.CELL_CLOSED, change.at, change.day, topicId, cellId, null, BookXp.CLOSE)
        } else {
            Milestone(MilestoneKind.CELL_RECLOSED, change.at, change.day, topicId, cellId, null, BookXp.RECLOSE)
        }
        is BookCellChange.Reopened -> Milestone(MilestoneKind.CELL_REOPENED, change.at, change.day, topicId, cellId, null, 0)
        is BookCellChange.ReviewDone -> Milestone(MilestoneKind.REVIEW_DONE, change.at, change.day, topicId, cellId, null, BookXp.REVIEW)
    }

    /** Sure and guessed answers that may calibrate ([BookCalibration.eligible]), bucketed. */
    private fun calibration(h: BookHistory, today: String): CalibrationReport {
        // Which answers may calibrate is decided entirely by BookCalibration.eligible.
        val eligible = h.answers.map { it.a }.filter { BookCalibration.eligible(it, today) }
        fun bucket(list: List<AnswerV2>) = Bucket(list.size, list.count { it.outcome == Outcome.CORRECT })
        val sure = bucket(eligible.filter { it.confidence == Confidence.SURE })
        val guesses = eligible.filter { it.confidence == Confidence.GUESS }
        val guess = bucket(guesses)
        // guess4 keeps only guesses that chose an option on an occurrence with exactly four
        // options.
        val guess4 = bucket(guesses.filter { it.choice != null && world.occurrence(it.occurrenceId)?.options?.size == 4 })
        // Example: 10 sure answers with 7 correct gives 35 < 40, so the student is overconfident
        // if the bucket is shown; hypercorrections list the sure wrong answers, newest first.
        return CalibrationReport(
            sure = sure,
            guess = guess,
            guess4 = guess4,
            // Sure answers right less than four times in five; guesses right more than half the time.
            overconfident = Calibration.showBucket(sure) && sure.correct * 5 < sure.n * 4,
            underconfident = Calibration.showBucket(guess) && guess.correct * 2 > guess.n,
            hypercorrections = emptyList(),
            hypercorrectionsV2 = eligible.filter { it.confidence == Confidence.SURE && it.outcome == Outcome.INCORRECT }
                .sortedByDescending { it.at },
        )
    }

    /** Closed closable cells per topic and over the book, and the goal's past-paper questions answered. */
    private fun readiness(
        profile: Profile,
        topics: Map<String, TopicStatus>,
        folds: Map<String, BookCellFold>,
        h: BookHistory,
        now: Long,
        zone: ZoneId,
    ): ReadinessReport {
        // Recomputed from now and zone, so it equals derive's today.
        val today = StudyTime.dayKey(now, zone)
        // The profile's goalId wins; otherwise the goal mapped from the legacy goal is used.
        val goal = config.goal(profile.goalId ?: config.goalForLegacy(profile.goal).goalId)
        val closable = world.allCells().filter { it.cell.label == CellLabel.CLOSABLE && it.cell.pool.isNotEmpty() }
        // One row per distinct topic, taken from its first board.
        val rows = world.boards.map { it.second }.distinctBy { it.topicId }.map { board ->
            val own = closable.filter { it.topicId == board.topicId }
            // The latest day of any answer on a key belonging to this topic gives the days since
            // that topic was last studied, or null if it was never answered.
            val last = h.answers.filter { world.entry(it.freshKey)?.board?.topicId == board.topicId }.maxOfOrNull { it.a.day }
            TopicReadiness(board.topicId, own.count { folds[it.cellId]?.closed == true }, own.size,
                topics[board.topicId]?.sealed == true, last?.let { StudyTime.daysBetween(it, today).toInt() })
        }
        // Past questions are bank occurrences with at least one source of kind "exam" whose exam
        // id belongs to the goal.
        val past = world.papers.flatMap { it.paper.bank.occurrences.values }
            .filter { o -> o.sources.any { it.kind == "exam" && it.examId in goal.examIds } }
        val pastIds = past.map { it.canonicalQuestionId }.toSet()
        // Skipped answers are excluded; only the correct ones are counted further down.
        val pastAnswers = h.answers.filter { it.q.canonicalQuestionId in pastIds && !it.a.skipped }
        val closed = closable.mapNotNull { folds[it.cellId] }.filter { it.closed }
        // goalFilterVerified is true once any past question matched; past exams are counted by
        // distinct exam id, institution and year.
        return ReadinessReport(
            goal = goal.goalId,
            goalFilterVerified = pastIds.isNotEmpty(),
            topics = rows,
            chaptersWithContent = world.boards.filter { (_, b) -> b.cells.any { it.pool.isNotEmpty() } }.map { it.second.chapterId }.distinct().size,
            chaptersListed = world.boards.map { it.second.chapterId }.distinct().size,
            book = BookReadiness(
                closable = closable.size,
                closed = closed.size,
                selfChecked = closed.count { it.closedSelf },
                keySupportOneCloses = closed.count { it.closedKeySupportOne },
                past = if (pastIds.isEmpty()) PastQuestions.NoData else PastQuestions.Counted(
                    goal.label, pastIds.size,
                    past.flatMap { o -> o.sources.filter { it.kind == "exam" && it.examId in goal.examIds } }
                        .map { Triple(it.examId, it.institutionId, it.sortYear) }.distinct().size,
                    pastAnswers.count { it.a.outcome == Outcome.CORRECT },
                ),
                rulesRef = config.rulesFor(goal).ref,
            ),
        )
    }

    /**
     * Matched against the milestone strings of a topic's mission entries to mark scouting done.
     */
    companion object {
        /** The mission milestone a finished scout round records. */
        const val SCOUT_COMPLETE = "scout-complete"
    }
}
