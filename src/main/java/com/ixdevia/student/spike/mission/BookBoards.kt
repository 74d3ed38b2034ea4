/*
 * Turns a course spine, optional engine output and loaded papers into UI models for a topic's
 * board, its call-to-action, its boss card and receipt, and each cell's detail sheet. `find` or
 * `ref` first resolves a topic into a `BookTopicRef`, which pairs the spine topic with its derived
 * status, its loaded paper and its course paper. `board`, `cta`, `boss` and `cellSheet` then read
 * only from that ref. Helpers such as `shortOnly`, `copyOf` and `freshCount` compute inputs the
 * caller passes on to those builders. The object holds no state, and missing derived data yields
 * nulls or defaults rather than errors.
 */
package com.ixdevia.student.spike.mission

import com.ixdevia.student.spike.app.Route
import com.ixdevia.student.spike.learn.book.BookState
import com.ixdevia.student.spike.learn.bookdata.LoadedPaper
import com.ixdevia.student.spike.learn.bookdata.TopicLevel
import com.ixdevia.student.spike.learn.config.ProductConfig
import com.ixdevia.student.spike.learn.course.Course
import com.ixdevia.student.spike.learn.course.CourseCellLabel
import com.ixdevia.student.spike.learn.course.CourseChapter
import com.ixdevia.student.spike.learn.course.CourseRing
import com.ixdevia.student.spike.learn.course.CourseTopic
import com.ixdevia.student.spike.learn.engine.AnswerV2
import com.ixdevia.student.spike.learn.engine.BossAvailability
import com.ixdevia.student.spike.learn.engine.BossEventV2
import com.ixdevia.student.spike.learn.engine.CellState
import com.ixdevia.student.spike.learn.engine.CellStatus
import com.ixdevia.student.spike.learn.engine.Confidence
import com.ixdevia.student.spike.learn.engine.Derived
import com.ixdevia.student.spike.learn.engine.MilestoneKind
import com.ixdevia.student.spike.learn.engine.MissionStep
import com.ixdevia.student.spike.learn.engine.Outcome
import com.ixdevia.student.spike.learn.engine.SelfMark
import com.ixdevia.student.spike.learn.engine.SessionRequest
import com.ixdevia.student.spike.learn.engine.StudyTime
import com.ixdevia.student.spike.learn.engine.TopicStatus
import com.ixdevia.student.spike.learn.index.BossExcluded
import com.ixdevia.student.spike.learn.index.IndexCell
import com.ixdevia.student.spike.learn.index.PoolRole
import com.ixdevia.student.spike.learn.store.Profile
import com.ixdevia.student.spike.ui.bnDigits
import com.ixdevia.student.spike.ui.board.BoardCell
import com.ixdevia.student.spike.ui.board.BoardCellLabel
import com.ixdevia.student.spike.ui.board.BoardCellState
import com.ixdevia.student.spike.ui.board.BoardCopy
import com.ixdevia.student.spike.ui.board.BoardRing
import com.ixdevia.student.spike.ui.board.BoardUi
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the book-board UI models (boards, CTAs, boss cards, cell sheets)
 * from the course spine, the derived engine output and the loaded papers.
 * Every builder takes its inputs plain; Bangla copy lives in [BookBoardCopy].
 */
object BookBoards {

    /**
     * Goes through the decimal string so `bnDigits` can swap each digit; for example 14 becomes
     * "14" and then its Bangla-digit form.
     */
    private fun toBnDigits(i: Int): String = bnDigits(i.toString())

    // --- lookup ---

    /** One course topic → its resolved ref, or null when it is not on the spine. */
    fun find(
        course: Course,
        derived: Derived?,
        papers: List<LoadedPaper>,
        topicId: String,
    ): BookTopicRef? {
        // An id that is not on the spine ends the lookup here, before any paper matching.
        val topic = course.topic(topicId) ?: return null
        return ref(course, derived, papers, topic)
    }

    /**
     * The course paper is the first one with a chapter listing the topic. The status is null when
     * `derived` is null or has no entry for the topic.
     */
    fun ref(
        course: Course,
        derived: Derived?,
        papers: List<LoadedPaper>,
        topic: CourseTopic,
    ): BookTopicRef {
        val paper = course.papers.firstOrNull { p ->
            p.chapters.any { ch -> ch.topics.any { it.topicId == topic.topicId } }
        }
        // Prefers a loaded paper whose index has a board for this topic, and falls back to
        // matching the course paper's id.
        val loaded = papers.firstOrNull { it.index.board(topic.topicId) != null }
            ?: papers.firstOrNull { it.paper.paperId == paper?.paperId }
        return BookTopicRef(topic, derived?.topics?.get(topic.topicId), loaded, paper)
    }

    /** A chapter's number, or null when its order is not positive. */
    fun chapterNumber(ch: CourseChapter): Int? = ch.order.takeIf { it > 0 }

    /** Chapter + topic ordinal ("১.৪") in Bangla digits; unnumbered parts are
     *  left out, so it is "" when neither is numbered. */
    fun topicNumber(chapter: CourseChapter?, topic: CourseTopic): String =
        listOfNotNull(chapter?.let(::chapterNumber), topic.order.takeIf { it > 0 })
            .joinToString(".") { toBnDigits(it) }

    /** Every spine topic of a chapter, in course order. */
    fun topicsOf(
        course: Course,
        derived: Derived?,
        papers: List<LoadedPaper>,
        chapterId: String,
    ): List<BookTopicRef> {
        // An unknown chapter id gives an empty list instead of null.
        val c = course.chapter(chapterId)
        // Sorting by `order` is stable, so topics with equal order keep their spine order.
        return (c?.topics ?: emptyList()).sortedBy { it.order }
            .map { ref(course, derived, papers, it) }
    }

    // --- board model ---

    fun ring(r: CourseRing): BoardRing? = BoardRing.printedOf(r.code)

    /**
     * The `when` covers every course label one-to-one, so a new `CourseCellLabel` value will not
     * compile until it is mapped here.
     */
    fun label(l: CourseCellLabel): BoardCellLabel = when (l) {
        CourseCellLabel.CLOSABLE -> BoardCellLabel.Closable
        CourseCellLabel.THIN -> BoardCellLabel.Thin
        CourseCellLabel.NONE -> BoardCellLabel.NoQuestions
    }

    /** Pure [BookTopicRef] → [BoardUi]. States come from the derived status;
     *  labels + ids come from the spine; `shortOnly` subtopics are flagged.
     *  Cells on rings that are not printed are dropped. */
    fun board(ref: BookTopicRef, shortOnly: Set<String> = emptySet()): BoardUi {
        // Rings for which `BoardRing.printedOf` gives null are dropped here and never reach the
        // board.
        val rings = ref.topic.rings.mapNotNull(::ring)
        val status = ref.status
        // A cell survives only if its ring maps to a printed ring that is also among the topic's
        // own rings.
        val cells = ref.topic.cells.mapNotNull { c ->
            val ring = ring(c.ring)?.takeIf { it in rings } ?: return@mapNotNull null
            // With no status for the cell, the state comes from `MissionUi.cellState(null)` and
            // every flag below defaults to false.
            val cs = status?.cells?.get(c.cellId)
            BoardCell(
                patternId = c.cellId,
                ring = ring,
                wedge = c.wedge,
                state = MissionUi.cellState(cs?.state),
                due = cs?.review?.due == true,
                title = c.title,
                label = label(c.label),
                selfChecked = cs?.selfChecked == true,
                poolShrunk = cs?.poolShrunk == true,
                syllabusExcluded = cs?.syllabusExcluded == true,
                shortOnly = c.subtopicId != null && c.subtopicId in shortOnly,
                // The tile number is the wedge ordinal.
                order = c.wedge,
            )
        }
        // `wedges` is at least 1, so a topic with no subtopics still draws one wedge;
        // `noQuestionCells` counts only the cells kept above.
        return BoardUi(
            topicId = ref.topicId,
            cells = cells,
            bossPassed = status?.bossPassed == true,
            sealed = status?.sealedOnce == true,
            wedges = ref.topic.subtopics.size.coerceAtLeast(1),
            rings = rings,
            noQuestionCells = cells.count { it.label == BoardCellLabel.NoQuestions },
        )
    }

    /** Closable cells that are closed. */
    fun closed(board: BoardUi): Int = board.closableCells.count { it.state == BoardCellState.Closed }

    /**
     * Pairs with `closed` to give the closed-of-closable progress count.
     */
    fun closable(board: BoardUi): Int = board.closableCells.size

    /**
     * Null when the board has no no-question cells, so callers can omit the line; otherwise only
     * the count reaches the copy.
     */
    fun noQuestionLine(board: BoardUi): String? = TopicBoardModel.noQuestionCells(board)
        .takeIf { it.isNotEmpty() }?.let { BookBoardCopy.noQuestionLine(it.size) }

    /** True once the topic has any progress (scout done on an MCQ board, or any attempted cell). */
    fun started(status: TopicStatus?, board: BoardUi): Boolean {
        // A topic with no derived status has not started.
        if (status == null) return false
        // A finished scout counts only when the board has at least one closable MCQ cell.
        val mcqStarted = board.closableCells.any { it.ring == BoardRing.Mcq } && status.scoutDone
        // A cell counts as attempted when it is not EMPTY or already has recorded answers; for
        // example, an EMPTY cell with one recent answer counts.
        return mcqStarted || status.cells.values.any {
            !(it.state == CellState.EMPTY && it.recentAnswersV2.isEmpty())
        }
    }

    // --- boss ---

    fun boss(ref: BookTopicRef): BookBossUi {
        val status = ref.status
        // The engine's availability wins; without a status, a topic with `bossCount` above 0 is
        // Available and any other is None.
        val avail = status?.boss ?: if (ref.topic.bossCount > 0) BossAvailability.Available else BossAvailability.None
        // With no index board the exclusion counts are zero, so the None card gets no count line.
        val excluded = ref.indexBoard?.bossExcluded
            ?: BossExcluded(0, 0)
        val passed = status?.bossPassed == true
        // Each availability gets fixed copy; only None may carry an extra count line.
        return when (avail) {
            BossAvailability.Available -> BookBossUi(avail, passed, "টপিক যাচাই: একটা পূর্ণ সৃজনশীল প্রশ্ন", null)
            BossAvailability.SeenPracticeOnly -> BookBossUi(avail, passed, "আগে দেখা টপিক যাচাই · অনুশীলন", null)
            // The count line appears only when `cqWithoutAllAnswers` is above 0.
            BossAvailability.None -> BookBossUi(
                avail, passed,
                "এই টপিকে টপিক যাচাই নেই — চার অংশেরই উত্তরসহ সৃজনশীল প্রশ্ন বইগুলোতে পাওয়া যায়নি",
                excluded.cqWithoutAllAnswers.takeIf { it > 0 }
                    ?.let(BookBoardCopy::bossNoneCount),
            )
        }
    }

    /** The seal's subtitle; none for a topic without the mission loop. */
    fun sealNote(ref: BookTopicRef): String? = if (ref.noLoop) null else
        "যথেষ্ট প্রশ্নের সব ধরন আয়ত্ত করে পূর্ণ সৃজনশীল প্রশ্নের যাচাইয়ে সফল হলে টপিক আয়ত্ত হয়।"

    // --- CTA (maps the mission next step) ---

    fun cta(ref: BookTopicRef, board: BoardUi): BoardCta? {
        // Topics without the mission loop, or without derived status, get no CTA.
        if (ref.noLoop) return null
        val status = ref.status ?: return null
        val topicId = ref.topicId
        // The number of closable MCQ cells sizes the scout's question count.
        val mcqClosable = board.closableCells.count { it.ring == BoardRing.Mcq }
        // Each `MissionStep` maps to exactly one CTA variant, so a new step kind must be handled
        // here.
        return when (val next = status.next) {
            is MissionStep.Read -> BoardCta.Read(
                chapterId = next.chapterId,
                anchor = next.firstAnchor,
                subLabel = MissionCopy.ctaReadSub(next.pageRange),
            )
            // The scout count is clamped to 1..8: 3 MCQ cells gives 3, 12 gives 8, and 0 gives 1.
            MissionStep.Scout -> BoardCta.Start(
                request = SessionRequest.Mission(topicId),
                kind = BoardCta.Kind.Scout,
                subLabel = MissionCopy.questions(minOf(8, mcqClosable.coerceAtLeast(1))),
            )
            is MissionStep.Fill -> BoardCta.Start(
                request = SessionRequest.Mission(topicId),
                kind = BoardCta.Kind.Fill,
            )
            is MissionStep.Mixed -> BoardCta.Start(
                request = SessionRequest.Mission(topicId),
                kind = BoardCta.Kind.Mixed,
                subLabel = MissionCopy.questions(
                    next.patternIds.size.coerceAtLeast(1),
                ),
            )
            // Both extra boss-request arguments are left null here.
            MissionStep.Boss -> BoardCta.Start(
                SessionRequest.Boss(topicId, null, null),
                BoardCta.Kind.Boss,
            )
            // A sealed topic has a CTA with no session request.
            MissionStep.Sealed -> BoardCta.Sealed
            is MissionStep.WaitFresh -> BoardCta.Wait(
                line = MissionCopy.waitFresh(MissionCopy.date(next.fromDay)),
                practice = SessionRequest.Practice(topicId),
            )
            // Both wait variants still offer a plain practice session for the topic.
            MissionStep.WaitNextDay -> BoardCta.Wait(
                line = "‘পারি’ হতে দুই আলাদা দিনে ঠিক উত্তর লাগে — কাল এসো!",
                practice = SessionRequest.Practice(topicId),
            )
        }
    }

    /**
     * Accepts a null status and passes it on unchanged.
     */
    fun practiceLabel(ref: BookTopicRef): String = practiceLabel(ref.status)

    /**
     * The suffixed label appears when at least one cell is `closableToday`; a null status or empty
     * cell map gives the plain label.
     */
    fun practiceLabel(status: TopicStatus?): String =
        if (status?.cells?.values?.any { it.closableToday } == true)
            "অনুশীলন চালিয়ে যাও (‘পারি’ হবে কাল)"
        else
            "অনুশীলন চালিয়ে যাও"

    /** The Bank filter preset for one topic, as JSON. */
    fun bankPreset(topicId: String): String =
        JSONObject().put("topic", JSONArray().put(topicId)).toString()

    /** The topic's reader route at its line reference, else the all-books
     *  shelf for the topic. */
    fun readRoute(topic: CourseTopic): Route {
        // The reader route needs both a read target and its line reference; if either is missing,
        // control falls through.
        topic.read?.let { read ->
            read.lineRef?.let { line ->
                return Route.BookReader(line, read.bookId, read.editionId)
            }
        }
        // The fallback all-books route names the topic and passes null as its second argument.
        return Route.AllBooks(topic.topicId, null)
    }

    /** Printed subtopics whose nearest scoped decision, walking up the topic
     *  map, is `short-only` for the profile's exam. */
    fun shortOnly(profile: Profile, config: ProductConfig?, papers: List<LoadedPaper>): Set<String> {
        // A profile without a syllabus choice has no short-only subtopics.
        val choice = profile.syllabusChoice ?: return emptySet()
        // Missing config, or no scope for the chosen exam and year, also gives an empty set.
        val scope = config?.scope(choice.examId, choice.examYear) ?: return emptySet()
        val out = HashSet<String>()
        for (lp in papers) {
            val nodes = lp.paper.topicMap.nodes
            for (node in nodes) {
                // Only subtopic nodes are tested, though the walk below may read decisions from
                // their ancestors.
                if (node.level != TopicLevel.SUBTOPIC) continue
                var id: String? = node.topicId
                // `walked` stops the climb on a parent cycle, because `add` returns false on a
                // revisit.
                val walked = HashSet<String>()
                var decision: String? = null
                // The nearest decision wins. If subtopic S has no entry and its parent T maps to
                // "short-only", S is included; if S has its own decision, that decision decides.
                while (id != null && decision == null && walked.add(id)) {
                    decision = scope.entries[id]
                    // A node missing from the map, or one with no parent, sets `id` to null and
                    // ends the walk.
                    id = lp.paper.topicMap.node(id)?.parentId
                }
                // Only the exact decision "short-only" adds the subtopic; any other decision found
                // first excludes it.
                if (decision == "short-only") out += node.topicId
            }
        }
        return out
    }

    /** A ring's title: the product copy for its key when present, else its own label. */
    fun ringLabel(ring: BoardRing, copy: ((String) -> String?)?): String =
        ring.copyKey?.let { key -> copy?.invoke(key) } ?: ring.label

    /** The product-copy lookup; null for a missing (echoed or blank) key. */
    fun copyOf(config: ProductConfig?): ((String) -> String?)? {
        // Without config there is no lookup, so `ringLabel` uses the ring's own label.
        if (config == null) return null
        // A copy value equal to its key, or a blank value, counts as missing, so `ringLabel` falls
        // back to `ring.label`.
        return { key -> config.copy(key).takeIf { it != key && it.isNotBlank() } }
    }

    /** A cell's excluded-pool breakdown, sorted for stable display. */
    fun excluded(counts: Map<String, Int>, placed: Boolean): Pair<String?, List<String>> {
        // Zero and negative counts are ignored throughout.
        val nonZero = counts.filterValues { it > 0 }
        // With nothing excluded, a placed cell shows no head; an unplaced one gets a
        // nothing-placed head, and neither gets lines.
        if (nonZero.isEmpty()) {
            return (if (placed) null
            else "বইগুলোতে এই অংশের কোনো প্রশ্ন বসানো হয়নি") to emptyList()
        }
        // Known reasons display in this order; any other key sorts after them.
        val order = listOf(
            "no-printed-answer", "key-unverified", "answer-conflict",
            "rights", "shared-stem-unsupported", "unconfirmed", "unmapped",
        )
        // A key not in `order` gets index `order.size`, then ties break by key. For example,
        // {unmapped: 2, rights: 1, zzz: 3} sorts as rights, unmapped, zzz.
        val lines = nonZero.entries.sortedWith(compareBy({ order.indexOf(it.key).let { i -> if (i < 0) order.size else i } }, { it.key }))
            .map { BookBoardCopy.reason(it.key, it.value) }
        // Every head variant takes the total excluded count (6 in the example above); the head is
        // chosen by placement, then by whether any reason lies outside `ANSWER_REASONS`.
        val head = if (placed) BookBoardCopy.excludedMore(nonZero.values.sum())
        else if (nonZero.keys.any { it !in BookBoardCopy.ANSWER_REASONS })
            BookBoardCopy.excludedHeadMixed(nonZero.values.sum())
        else BookBoardCopy.excludedHeadAnswers(nonZero.values.sum())
        return head to lines
    }

    // --- sheets ---

    /** A cell's current state explanation. */
    fun explanation(cell: CellStatus?, today: String): String {
        // A null cell takes whatever state `cellState(null)` maps to, so every branch uses safe
        // calls on `cell`.
        return when (MissionUi.cellState(cell?.state)) {
            BoardCellState.Empty -> "এখনো ঠিক উত্তর হয়নি।"
            // Scratch checks in order: waiting for a fresh question with a known date, closable
            // today, counted days with `hole` exactly false, and otherwise the generic rule text.
            BoardCellState.Scratch -> if (cell?.needsFresh == true && cell.freshFrom != null)
                // `freshFrom` was checked non-null in the condition just above.
                BookBoardCopy.stateScratchFresh(MissionCopy.date(cell.freshFrom!!)) else
                if (cell?.closableToday == true)
                    "আজ আরেকবার নিশ্চিত হয়ে পারলেই ‘আয়ত্ত’ হয়ে যাবে!"
                else if (cell?.countedDays?.isNotEmpty() == true && cell.hole == false)
                    "কাল আবার পারলেই ‘পারি’ হয়ে যাবে!"
                else
                    "একবার পেরেছ! ‘আয়ত্ত’ হতে আলাদা আরেক দিনে (অন্তত ১২ ঘণ্টা পরে) নিশ্চিত হয়ে, সাহায্য ছাড়া পারতে হবে — অন্তত দুটো আলাদা ছাপা প্রশ্নে, যার একটা নতুন।"
            // Closed checks in order: no review, review due, maintenance with a last qualified
            // day, a next due day, and otherwise the plain line.
            BoardCellState.Closed -> {
                val r = cell?.review
                if (r == null) "পারি!"
                else if (r.due) "পারি! রিভিশনের সময় হয়েছে — একবার অনুশীলন করে নাও।"
                else if (r.maintenance && cell?.lastQualifiedDay != null)
                    MissionCopy.stateClosedMaintenance(
                        runCatching {
                            // A failing day computation shows as 0 days instead of throwing.
                            StudyTime.daysBetween(cell.lastQualifiedDay!!, today).toInt()
                        }.getOrDefault(0),
                    )
                else if (r.dueDay != null)
                    MissionCopy.stateClosedNext(MissionCopy.date(r.dueDay!!))
                else
                    "পারি!"
            }
            // Reopened copy depends only on whether a fresh question is needed.
            BoardCellState.Reopened -> if (cell?.needsFresh == true)
                "রিভিশনে একবার আটকে গেছে — অর্জন মুছে যায়নি। নতুন প্রশ্ন এলে আরেকবার পারলেই হবে।"
            else
                "রিভিশনে একবার আটকে গেছে — অর্জন মুছে যায়নি, শুধু আরেকবার পারতে হবে। কাল একটা রিভিশনের প্রশ্ন আসবে।"
        }
    }

    /** One attempt → its chip. */
    fun attempt(a: AnswerV2): AttemptChip = when {
        // Branch order matters: a skip beats help, and help beats correctness, so a correct but
        // assisted answer gets the Help chip.
        a.skipped || a.outcome == Outcome.SKIPPED -> AttemptChip("জানি না", "জানি না", ChipTone.Neutral)
        a.assisted || a.outcome == Outcome.REVEALED -> AttemptChip("সাহায্যে", "সাহায্যে", ChipTone.Help)
        a.outcome == Outcome.CORRECT && a.confidence == Confidence.SURE ->
            AttemptChip("নিশ্চিত", "ঠিক, নিশ্চিত", ChipTone.Right, ChipMark.Check)
        a.outcome == Outcome.CORRECT ->
            AttemptChip("আন্দাজ", "ঠিক, আন্দাজে", ChipTone.Guess, ChipMark.Check)
        // A partial mark is reached only when the outcome is not CORRECT.
        a.selfMark == SelfMark.PARTIAL || a.partial ->
            AttemptChip("কিছুটা মিলেছে", "কিছুটা মিলেছে", ChipTone.Guess)
        else -> AttemptChip("ভুল", "ভুল হয়েছিল", ChipTone.Wrong, ChipMark.Cross)
    }

    /** The assembled cell sheet — null when the cell is not on the spine or its
     *  ring is not printed. */
    fun cellSheet(
        ref: BookTopicRef,
        cellId: String,
        today: String,
        shortOnly: Set<String> = emptySet(),
        copy: ((String) -> String?)? = null,
        freshCount: Int? = null,
    ): BookCellSheetUi? {
        // A cell id not on this topic gives no sheet.
        val topicCell = ref.topic.cells.firstOrNull { it.cellId == cellId } ?: return null
        // Unlike `board`, this does not check the ring against the topic's own ring list.
        val ring = ring(topicCell.ring) ?: return null
        val status = ref.status?.cells?.get(cellId)
        // Pool and exclusion data come from the loaded paper's index; without it, both are empty.
        val indexCell = ref.paper?.index?.cell(cellId)
        val subtopicId = topicCell.subtopicId.orEmpty()
        // The sheet kind mirrors the spine label one-to-one.
        val kind = when (topicCell.label) {
            CourseCellLabel.CLOSABLE -> BookSheetKind.Cell
            CourseCellLabel.THIN -> BookSheetKind.Thin
            CourseCellLabel.NONE -> BookSheetKind.NoQuestions
        }
        // Question pool entries, and the number of distinct books they appear in.
        val pool = indexCell?.pool.orEmpty()
        // Only question-role entries that are not held out count as practice questions.
        val questions = pool.filter { it.role == PoolRole.QUESTION && !it.heldOut }
        // Counts distinct books across every display location; two questions each shown in books A
        // and B give 2.
        val poolSets = questions.flatMap { e -> e.displayOrder.map { it.bookId } }.distinct().size
        // Only NoQuestions cells are treated as unplaced, so such a cell with no exclusions still
        // gets the nothing-placed head.
        val (excludedHead, excludedLines) = excluded(indexCell?.excluded.orEmpty(), placed = kind != BookSheetKind.NoQuestions)
        val notes = buildList {
            if (status?.poolShrunk == true) add("প্রশ্ন কমে গেছে · শুধু রিভিশন")
            // The fresh-date note appears only on a reopened cell that needs a fresh question and
            // has a known date.
            if (status?.state == CellState.REOPENED && status.needsFresh)
                status.freshFrom?.let { add(BoardCopy.freshFrom(MissionCopy.date(it))) }
            if (status?.syllabusExcluded == true) add("এ বছরের সিলেবাসে নেই")
            if (subtopicId in shortOnly) add("সংক্ষিপ্ত সিলেবাস · নোটিশ দেখো")
            // A thin cell's note depends on whether it has any practice questions.
            if (kind == BookSheetKind.Thin) add(
                if (questions.isEmpty()) "এই অংশে শুধু বইয়ের উদাহরণ আছে — উদাহরণগুলো দেখে নাও।"
                else "এই অংশে ছাপা প্রশ্ন কম, তাই এখানে অনুশীলন করা যায় কিন্তু ধরনটা ‘আয়ত্ত’ হয় না। অগ্রগতির হিসাব আর আয়ত্তের হিসাবে এটা ধরা হয় না।",
            )
        }
        // Examples are built even for NoQuestions cells.
        val examples = examples(ref.paper, indexCell)
        // A practice request exists only for a cell that has questions and is not NoQuestions; the
        // practice label below depends on it.
        val request = if (kind != BookSheetKind.NoQuestions && questions.isNotEmpty())
            SessionRequest.PatternPractice(cellId) else null
        // Explanation, pool line, fresh line and pool count are all suppressed for NoQuestions
        // cells. Attempts are the first five of `recentAnswersV2` in stored order.
        return BookCellSheetUi(
            cellId = cellId,
            topicId = ref.topicId,
            subtopicId = subtopicId,
            title = topicCell.title,
            ringLabel = ringLabel(ring, copy),
            kind = kind,
            state = MissionUi.cellState(status?.state),
            explanation = if (kind != BookSheetKind.NoQuestions) explanation(status, today) else null,
            poolLine = questions.takeIf { kind != BookSheetKind.NoQuestions && it.isNotEmpty() }
                ?.let { BookBoardCopy.poolLine(it.size, poolSets) },
            freshLine = freshCount?.takeIf { kind != BookSheetKind.NoQuestions && questions.isNotEmpty() }
                ?.let(BookBoardCopy::freshLine),
            notes = notes,
            excludedHead = excludedHead,
            excludedLines = excludedLines,
            attempts = status?.recentAnswersV2.orEmpty().take(5).map(::attempt),
            examplesTitle = examples.takeIf { it.isNotEmpty() }?.let { BookBoardCopy.examplesTitle(it.size) },
            examples = examples,
            practice = request,
            practiceLabel = request?.let {
                // Thin cells get the shorter practice label.
                if (kind == BookSheetKind.Thin) "অনুশীলন করো" else "এই ধরনের প্রশ্ন অনুশীলন করো"
            },
            selfChecked = status?.selfChecked == true,
            unreviewed = topicCell.unreviewed,
            due = status?.review?.due == true,
            syllabusExcluded = status?.syllabusExcluded == true,
            shortOnly = subtopicId in shortOnly,
            poolCount = questions.takeIf { kind != BookSheetKind.NoQuestions && it.isNotEmpty() }?.size,
        )
    }

    /** The cell's example rows: book title, printed page label and item
     *  number in Bangla digits, when known. */
    fun examples(paper: LoadedPaper?, cell: IndexCell?): List<BookExampleUi> {
        // Without a loaded paper there are no examples.
        val data = paper?.paper ?: return emptyList()
        // Only example-role pool entries become rows.
        val strips = cell?.pool.orEmpty().filter { it.role == PoolRole.EXAMPLE }
        return strips.map { strip ->
            val occ = strip.displayOrder.firstNotNullOfOrNull { m ->
                data.bank.occurrences[m.occurrenceId]
            } ?: data.bank.occurrences[strip.keyOccurrenceId]
            // An unknown book or occurrence gives an empty title rather than null.
            val book = occ?.let { data.books[it.bookId]?.title }.orEmpty()
            // The page comes from the first stem line's page id, looked up in `lines` and then in
            // `stubs`.
            val page = occ?.stem?.firstOrNull()?.pageId?.let { data.lines.stub(it)?.printedLabel ?: data.stubs[it]?.printedLabel }
            val pageBn = page?.let(::bnDigits)
            // Trailing dots are trimmed before conversion, so "12." becomes the Bangla-digit form
            // of 12.
            val item = occ?.number?.trimEnd('.')?.let(::bnDigits)
            // Rows are keyed by the strip's `freshKey`.
            BookExampleUi(strip.freshKey, BookBoardCopy.exampleRow(book, pageBn, item))
        }
    }

    /** Fresh live questions remaining on a cell (null when the engine's book
     *  state is not available or the lookup fails). */
    fun freshCount(derived: Derived?, cellId: String): Int? {
        // Null when there is no derived output, when `bookState` throws, or when it is not a
        // `BookState`.
        val bs = derived?.let { runCatching { it.bookState as? BookState }.getOrNull() } ?: return null
        // Any failure in the lookup or count gives null instead of throwing.
        return runCatching {
            // `runCatching` is inline, so this `return null` returns from `freshCount` itself.
            val ref = bs.world.cell(cellId) ?: return null
            // Counts today's live questions for the cell whose fresh key is still fresh today.
            bs.world.live(ref, bs.today).count { bs.fresh.freshNow(it.freshKey, bs.today) }
        }.getOrNull()
    }

    // --- boss result (post-attempt receipt) ---

    fun bossResult(derived: Derived?, topicId: String): BookBossResultUi? {
        // Without derived events there is no receipt.
        val events = derived?.events ?: return null
        // Only the latest boss event for this topic is shown.
        val ev = events.filterIsInstance<BossEventV2>().lastOrNull { it.topicId == topicId } ?: return null
        // The XP milestone is matched by the event's exact timestamp; if none matches, the pass
        // headline shows 0 XP.
        val milestone = derived.milestones.firstOrNull { m ->
            m.kind == MilestoneKind.BOSS_PASSED && m.topicId == topicId && m.at == ev.at
        }
        // The headline depends only on the latest event and its parts.
        return BookBossResultUi(
            passed = ev.passed,
            practiceOnly = ev.practiceOnly,
            headline = when {
                // A practice-only pass is checked before a normal pass.
                ev.passed && ev.practiceOnly -> "অনুশীলনের টপিক যাচাই · বোর্ডে ধরা হয়নি"
                // A normal pass shows the matched milestone's XP.
                ev.passed -> MissionCopy.bossPassed(milestone?.xp ?: 0)
                // A failure with any part below FULL points the student to the parts; a failure
                // with every part FULL falls to the last branch.
                ev.parts.any { it.selfMark != SelfMark.FULL } -> "এখনো না — কিন্তু দেখো কোথায় আটকেছিলে:"
                else -> "সব অংশ ঠিক হয়েছে! শুধু কিছু অংশ আন্দাজে ছিল — নিশ্চিত হয়ে আরেকবার দিলেই পাস।"
            },
            day = ev.day,
            parts = ev.parts.map { part ->
                val (label, tone) = when {
                    // A part with no self-mark is checked first.
                    part.selfMark == null -> "পারিনি" to ChipTone.Neutral
                    // FULL counts as right only when the confidence is SURE; FULL without SURE is
                    // treated as a guess.
                    part.selfMark == SelfMark.FULL && part.confidence == Confidence.SURE -> "পুরো মিলেছে" to ChipTone.Right
                    part.selfMark == SelfMark.FULL -> "মিলেছে · আন্দাজে" to ChipTone.Guess
                    part.selfMark == SelfMark.PARTIAL -> "কিছুটা মিলেছে" to ChipTone.Guess
                    else -> "এখনো না" to ChipTone.Wrong
                }
                // Each part's label comes from its part id through `BookBoardCopy.bossPart`.
                BookBossPartUi(BookBoardCopy.bossPart(part.part), label, tone)
            },
        )
    }

    /** "Try again" shows only after a fail while the boss is still available
     *  and no boss Start is already the sticky CTA. */
    fun bossAgain(result: BookBossResultUi, boss: BookBossUi, sticky: BoardCta?): Boolean =
        !result.passed && boss.availability != BossAvailability.None
            && (sticky !is BoardCta.Start || sticky.kind != BoardCta.Kind.Boss)
}
