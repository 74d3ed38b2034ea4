package com.ixdevia.student.spike.learn.book

import com.ixdevia.student.spike.learn.bookdata.LineRef
import com.ixdevia.student.spike.learn.bookdata.LoadedPaper
import com.ixdevia.student.spike.learn.bookdata.MapResolver
import com.ixdevia.student.spike.learn.bookdata.MyBook
import com.ixdevia.student.spike.learn.bookdata.SearchKey
import com.ixdevia.student.spike.learn.config.ExamRules
import com.ixdevia.student.spike.learn.config.FormatRule
import com.ixdevia.student.spike.learn.config.ProductConfig
import com.ixdevia.student.spike.learn.course.ChapterStub
import com.ixdevia.student.spike.learn.course.ContentMode
import com.ixdevia.student.spike.learn.course.Course
import com.ixdevia.student.spike.learn.course.CourseAdapters
import com.ixdevia.student.spike.learn.engine.AnswerShownEvent
import com.ixdevia.student.spike.learn.engine.AnswerV2
import com.ixdevia.student.spike.learn.engine.Confidence
import com.ixdevia.student.spike.learn.engine.Derived
import com.ixdevia.student.spike.learn.engine.EventIdsV2
import com.ixdevia.student.spike.learn.engine.ExamConfig
import com.ixdevia.student.spike.learn.engine.ExamDriver
import com.ixdevia.student.spike.learn.engine.ExamEndEvent
import com.ixdevia.student.spike.learn.engine.ExamFormat
import com.ixdevia.student.spike.learn.engine.ExamResult
import com.ixdevia.student.spike.learn.engine.ExamResultItem
import com.ixdevia.student.spike.learn.engine.ExamScore
import com.ixdevia.student.spike.learn.engine.ExamSource
import com.ixdevia.student.spike.learn.engine.ExamStartV2
import com.ixdevia.student.spike.learn.engine.FixGroup
import com.ixdevia.student.spike.learn.engine.LearningClock
import com.ixdevia.student.spike.learn.engine.LearningEngine
import com.ixdevia.student.spike.learn.engine.LearningEvent
import com.ixdevia.student.spike.learn.engine.Outcome
import com.ixdevia.student.spike.learn.engine.SessionDriver
import com.ixdevia.student.spike.learn.engine.SessionProgress
import com.ixdevia.student.spike.learn.engine.SessionState
import com.ixdevia.student.spike.learn.engine.StudyTime
import com.ixdevia.student.spike.learn.engine.TodayPlan
import com.ixdevia.student.spike.learn.index.Grading
import com.ixdevia.student.spike.learn.index.PrintedRing
import com.ixdevia.student.spike.learn.index.QKey
import com.ixdevia.student.spike.learn.qbank.CalendarCoverage
import com.ixdevia.student.spike.learn.qbank.QueryEngine
import com.ixdevia.student.spike.learn.qbank.QueryInput
import com.ixdevia.student.spike.learn.qbank.QueryItem
import com.ixdevia.student.spike.learn.qbank.QueryParser
import com.ixdevia.student.spike.learn.qbank.ScopeOverlay
import com.ixdevia.student.spike.learn.qbank.SittingRef
import com.ixdevia.student.spike.learn.store.Profile

import java.time.ZoneId
import java.util.UUID

import org.json.JSONException
import org.json.JSONObject

/**
 * The book-backed learning engine: derivation, planning, sessions, exams and printed cards
 * over the loaded papers.
 */
internal class BookEngine(
    papers: List<LoadedPaper>,
    val config: ProductConfig,
    maps: MapResolver,
    stubs: List<ChapterStub>,
) : LearningEngine {
    internal val world = BookWorld(papers, maps)
    /** The source map, owned by the world. */
    val maps: MapResolver get() = world.maps
    internal val cards = PrintedCards(world)
    internal val derivation = BookDerivation(world, config)
    internal val planner = BookTodayPlanner(world)
    /**
     * On duplicate paper ids, the last paper wins.
     */
    private val papersById: Map<String, LoadedPaper> = papers.associateBy { it.paper.paperId }

    override val course: Course = CourseAdapters.fromPapers(papers, stubs)
    override val mode: ContentMode = if (papers.isEmpty()) ContentMode.NONE else ContentMode.BOOK

    /** The pre-start line shown before a course begins. */
    val preStartLine: String get() = "এখানে দেখা প্রশ্ন ১৪ দিন বোর্ডে নতুন হিসেবে আসবে না"

    override fun derive(events: List<LearningEvent>, profile: Profile, now: Long, zone: ZoneId): Derived =
        derivation.derive(events, profile, now, zone)

    override fun plan(derived: Derived, profile: Profile, now: Long, zone: ZoneId): TodayPlan =
        planner.plan(derived, profile, now, zone)

    override fun session(derivedAt: (List<LearningEvent>) -> Derived, profile: Profile,
        clock: LearningClock, newId: () -> String): SessionDriver =
        BookSessionEngine(this, derivedAt, profile, clock, newId)

    override fun exam(derivedAt: (List<LearningEvent>) -> Derived, profile: Profile,
        clock: LearningClock, newId: () -> String): ExamDriver =
        BookExamEngine(this, derivedAt, profile, clock, newId)

    override fun progress(state: SessionState): SessionProgress? = BookSessionEngine.progress(state)

    // ---- search, against one paper ----

    fun queryEngine(paperId: String, myBooks: List<MyBook>): QueryEngine? {
        val p = papersById[paperId] ?: return null
        return QueryEngine(p.paper, p.index, calendars(), scopes(), myBooks)
    }

    fun queryParser(paperId: String): QueryParser? {
        val p = papersById[paperId] ?: return null
        // This engine is built without books and only supplies the release anchor.
        return QueryParser(p.paper, QueryEngine(p.paper, p.index, calendars(), scopes(), emptyList()).releaseAnchor)
    }

    fun calendars(): List<CalendarCoverage> = config.calendars.map { cal ->
        CalendarCoverage(cal.examIds, cal.institutionIds, cal.from, cal.to,
            cal.sittings.map { s ->
                SittingRef(s.examId, s.institutionId, s.unitId, s.startYear, s.endYear, s.held)
            })
    }

    fun scopes(): List<ScopeOverlay> = config.scopes.map { ScopeOverlay(it.examId, it.examYear, it.defaultStatus, it.entries) }

    // ---- printed cards ----

    @Volatile
    private var ask: BookAskIndex? = null
    /**
     * The index is built lazily on first call. Concurrent first calls may each build one;
     * whichever is stored last is kept.
     */
    fun askIndex(): BookAskIndex = ask
        ?: BookAskIndex(world.papers).also { ask = it }

    fun printedCard(q: QKey, surface: String, myBooks: List<MyBook>,
        bilingual: Boolean, reduceMotion: Boolean): String =
        printedCard(q, surface, myBooks, bilingual, reduceMotion, false)

    /** [revealed] applies to this card only. */
    fun printedCard(q: QKey, surface: String, myBooks: List<MyBook>,
        bilingual: Boolean, reduceMotion: Boolean, revealed: Boolean): String =
        cards.card(q, myBooks, bilingual, reduceMotion, CardState(revealed = revealed))

    fun printedList(items: List<QueryItem>, bilingual: Boolean, reduceMotion: Boolean): String =
        cards.list(items, bilingual, reduceMotion)

    /** A list with the revealed ids of this screen. */
    fun printedList(items: List<QueryItem>, revealed: Set<String>, bilingual: Boolean,
        reduceMotion: Boolean, myBooks: List<MyBook> = emptyList()): String =
        cards.list(items, bilingual, reduceMotion, myBooks, revealed)

    @Throws(JSONException::class)
    fun printedTopic(topicId: String, myBooks: List<MyBook>, bilingual: Boolean, reduceMotion: Boolean): String =
        cards.topic(topicId, myBooks, bilingual, reduceMotion, null)

    @Throws(JSONException::class)
    fun printedTopic(topicId: String, myBooks: List<MyBook>, bilingual: Boolean, reduceMotion: Boolean,
        now: Long): String =
        cards.topic(topicId, myBooks, bilingual, reduceMotion, now)

    fun workedExample(q: QKey): Boolean = cards.workedExample(q)

    /** The answer-shown event for a revealed card, pinned to the displayed occurrence and the
     *  release of the paper that holds it. */
    fun revealEvent(q: QKey, parts: List<String>?, surface: String, now: Long,
        zone: ZoneId): AnswerShownEvent {
        // The displayed occurrence, else any occurrence of the identity, else the identity itself.
        val shownKey = cards.displayOccurrence(q, emptyList())
        // The pin falls back from the displayed occurrence, to the first occurrence of the
        // identity, to the identity itself.
        val pin = shownKey?.occurrenceId
            ?: world.occurrencesOf(q.canonicalQuestionId).firstOrNull()?.occurrenceId
            ?: q.canonicalQuestionId
        val entry = world.entry(q.freshKey)
        // The release falls back from the key's entry, to the pinned occurrence's paper, to the
        // first loaded paper. It is an empty string when no paper is loaded.
        val releaseId = entry?.paper?.paper?.releaseId
            ?: world.paperOfOccurrence(pin)?.paper?.releaseId
            ?: world.papers.firstOrNull()?.paper?.releaseId ?: ""
        // A fresh random UUID per call gives every reveal its own event id.
        return AnswerShownEvent(EventIdsV2.shown(surface, UUID.randomUUID().toString()),
            now, StudyTime.dayKey(now, zone), zone.id,
            q, parts, pin, surface, releaseId)
    }

    /** The question ids an in-session Ask must keep out of its answer: the active card and the
     *  remaining plan items and bosses of the session, with their identities, keys and pools. */
    fun askExclusion(state: SessionState): Set<String> {
        // Unparsable session state excludes nothing.
        val saved = runCatching { JSONObject(state.json) }.getOrNull() ?: return emptySet()
        val out = LinkedHashSet<String>()
        fun excludeQuestion(cq: String) {
            // Both the plain and the "cq:" form are excluded, plus every key of the identity.
            out += cq; out += "cq:" + cq
            world.keysOf(cq).forEach { out += it }
        }
        fun excludePool(cellId: String?) {
            val cell = cellId?.let { world.cell(it) } ?: return
            cell.cell.pool.forEach { out += it.freshKey; out += it.q.canonicalQuestionId }
        }
        fun excludeKey(freshKey: String) {
            out += freshKey
            excludeQuestion(BookSessionEngine.parseKey(freshKey).canonicalQuestionId)
            world.entry(freshKey)?.cell?.pool?.forEach {
                out += it.freshKey; out += it.q.canonicalQuestionId
            }
        }
        // The active card.
        saved.optJSONObject("cur")?.let { cur ->
            cur.optString("bossCq").takeIf { it.isNotEmpty() && !cur.isNull("bossCq") }
                ?.let { excludeQuestion(it) }
            cur.optString("key").takeIf { it.isNotEmpty() }?.let { excludeKey(it) }
        }
        // An ended session excludes only its active card.
        if (saved.optBoolean("ended")) return out
        val plan = saved.optJSONArray("plan") ?: return out
        // A missing or negative cursor is read as 0, so the whole plan is scanned.
        val from = kotlin.math.max(0, saved.optInt("cursor"))
        for (i in from until plan.length()) {
            val s = plan.optJSONObject(i) ?: continue
            // The isNull check keeps a JSON null from being read as a key.
            val key = s.optString("key").takeIf { it.isNotEmpty() && !s.isNull("key") }
            when (s.optString("t")) {
                "item" -> {
                    key?.let { excludeKey(it) }
                    excludePool(s.optString("cellId").takeIf { it.isNotEmpty() && !s.isNull("cellId") })
                }
                "boss" -> if (key != null) excludeQuestion(key)
                    else s.optString("topicId").takeIf { it.isNotEmpty() }?.let { topicId ->
                        world.board(topicId)?.second?.bosses?.forEach { excludeQuestion(it.canonicalQuestionId) }
                    }
            }
        }
        return out
    }

    /** The printed MCQ card as data for a live Ask. Null for a worked example, a card that is
     *  not a multiple-choice question, one without a resolvable key label, or one with a
     *  blank option. [myBooks] must be the value the card was rendered from. */
    fun askMcq(canonicalQuestionId: String, myBooks: List<MyBook>): AskMcq? {
        val key = QKey(canonicalQuestionId, null)
        if (cards.workedExample(key)) return null
        val occ = cards.displayOccurrence(key, myBooks)
            ?.takeIf { it.kind == "mcq" && it.options.size >= 2 } ?: return null
        val print = cards.offPoolKeyHash(key) ?: return null
        val keyLabel = cards.keyLabelOn(occ, null, print) ?: return null
        val options = occ.options.map { o -> AskMcqOption(o.label, o.printedLabel, o.lines,
            SearchKey.nfcPlainLines(world.lines(o.lines))) }
        if (options.any { it.text.isBlank() }) return null // never ask over a blank option
        return AskMcq(canonicalQuestionId, occ.occurrenceId, occ.bookId, options, keyLabel,
            cards.solutionFor(key, occ, world.entry(key.freshKey)?.entry))
    }

    /** Every answerable, non-worked-example question identity of the loaded papers, with its
     *  representative occurrence and answer lines. Outside [session], a revealed identity or one
     *  with any key that is not fresh today is left out; [except] is always left out. */
    fun askCovered(derived: Derived?, session: Set<String> = emptySet(), revealed: Set<String> = emptySet(),
        except: Set<String> = emptySet()): List<AskCoveredQuestion> {
        // Without a BookState, the freshness filter below is skipped entirely.
        val state = derived?.bookState as? BookState
        val out = ArrayList<AskCoveredQuestion>()
        val identities = world.papers.flatMap { lp ->
            lp.paper.bank.occurrences.values.map { it.canonicalQuestionId }
        }.distinct()
        for (cq in identities) {
            if (cq in except) continue
            val key = QKey(cq, null)
            if (cards.workedExample(key) || !cards.hasAnswer(key)) continue
            val inSession = cq in session
            if (!inSession) {
                if (cq in revealed) continue
                if (state != null &&
                    (world.keysOf(cq) + key.freshKey).any { !state.fresh.freshNow(it, state.today) }) continue
            }
            val occurrences = world.occurrencesOf(cq)
            val occ = cards.displayOccurrence(key, emptyList())
                ?: occurrences.sortedWith(cards.displayOrder()).firstOrNull()
                ?: continue
            val allAnswers = occurrences.flatMap { world.answerRefs(it, null) }.toCollection(LinkedHashSet())
            // The quiz key label, only when the Ask card is this same occurrence.
            val askLabel = if (occ.kind == "mcq")
                // The quiz label is used only when the Ask card would show this same occurrence.
                askMcq(cq, emptyList())?.takeIf { it.occurrenceId == occ.occurrenceId }?.keyLabel
            else null
            // When the Ask card cannot supply a label, the occurrence's own key label is used.
            val keyLabel = if (occ.kind == "mcq") askLabel ?: occ.keyLabel else null
            val keyLines = keyLabel?.let { label -> occ.options.firstOrNull { it.label == label }?.lines }
                ?: emptyList()
            out += AskCoveredQuestion(cq, occ.kind, occ.bookId, occ.stimulus + occ.stem,
                world.answerRefs(occ, null), allAnswers, keyLabel, inSession, keyLines, askLabel != null)
        }
        return out
    }

    /** The answer line of the card the question surface displays: the key line, else the first
     *  answer line, else the first question line. */
    fun askAnswerLine(canonicalQuestionId: String, myBooks: List<MyBook>): LineRef? {
        val key = QKey(canonicalQuestionId, null)
        val occ = cards.displayOccurrence(key, myBooks)
            ?: world.occurrencesOf(canonicalQuestionId).sortedWith(cards.displayOrder()).firstOrNull()
            ?: return null
        return occ.keyLine
            ?: world.answerRefs(occ, null).firstOrNull()
            ?: (occ.stimulus + occ.stem).firstOrNull()
    }

    fun freshCount(derived: Derived, cellId: String): Int? {
        val bs = derived.bookState as? BookState ?: return null
        val cell = world.cell(cellId) ?: return null
        val live = world.live(cell, bs.today)
        // Counts the cell's entries that are live and fresh today.
        return live.count { bs.fresh.freshNow(it.freshKey, bs.today) }
    }

    // ---- counts the UI renders from ----

    /** Quick Check: auto-graded MCQ questions the reading anchors teach. */
    fun quickCheckCount(derived: Derived, anchors: List<String>): Int =
        quickCheckKeys(derived, anchors, emptySet(), null).first.size

    /** Bank Practice: the selected ids that resolve to something servable. */
    fun bankPracticeCount(derived: Derived, ids: List<String>): Int =
        bankKeys(derived, ids, emptySet()).size

    /** The cell a question's live entry sits in: its plain-identity key, else the first live
     *  entry of the identity. */
    internal fun exampleCell(canonicalQuestionId: String): String? {
        // The plain-identity key is tried first, then the first live entry of the identity in
        // world order.
        world.entry("cq:$canonicalQuestionId")?.cell?.cellId?.let { return it }
        return world.allEntries().firstOrNull { it.entry.q.canonicalQuestionId == canonicalQuestionId }
            ?.cell?.cellId
    }

    /** Whether the example's cell holds a servable, displayable, answerable question to try. */
    fun exampleTryAvailable(derived: Derived, canonicalQuestionId: String,
                            myBooks: List<MyBook>): Boolean {
        val subtopicId = exampleCell(canonicalQuestionId) ?: return false
        val cell = world.cell(subtopicId) ?: return false
        // The guard starts with nothing taken.
        val guard = PoolGuard(derived, emptySet())
        return cell.questions.any { entry ->
            guard.servable(entry, subtopicId, Purpose.LOOP) &&
                cards.displayOccurrence(entry.q, myBooks) != null &&
                (entry.grading == Grading.AUTO || cards.hasAnswer(entry.q))
        }
    }

    /** The first line to read for a topic: the start of the subtopic's best-ranked section,
     *  else the topic's read step. */
    fun readTarget(topicId: String, subtopicId: String?): String? {
        val (paper, board) = world.board(topicId) ?: return null
        val first = subtopicId?.let { sub ->
            paper.index.sections.filter { it.subtopicId == sub && !world.pinDisabled(paper,
                it.chapter.bookId, it.chapter.editionId) }
                .sortedWith(compareBy({ if (world.book(it.chapter.bookId)?.role == "nctb") 0 else 1 },
                    { world.book(it.chapter.bookId)?.rank ?: Int.MAX_VALUE }, { it.chapter.bookId }))
                .firstOrNull()
        }
        return first?.from?.value ?: derivation.read(topicId)?.firstAnchor
    }

    fun examResult(examId: String, events: List<LearningEvent>,
                   myBooks: List<MyBook> = emptyList(), bilingual: Boolean = true): ExamResult? {
        val start = events.filterIsInstance<ExamStartV2>().firstOrNull { it.examId == examId } ?: return null
        val end = events.filterIsInstance<ExamEndEvent>().firstOrNull { it.examId == examId }
        val answers = events.filterIsInstance<AnswerV2>().filter { it.examId == examId }
        val items = ArrayList<ExamResultItem>()
        val fixRollup = LinkedHashMap<String, Int>()
        var sureWrong = 0
        // The item index follows the order of the answer events, not the order of the start's
        // items.
        answers.forEachIndexed { i, a ->
            val resolved = world.resolve(a.q, a.keyOccurrenceId) ?: a.q
            // The cell falls back from the live entry, to the answer's recorded cell, to the
            // former cell, to the part's cell. An empty string means none was found.
            val cellId = world.entry(resolved.freshKey)?.cell?.cellId
                ?: a.cellId ?: world.formerCell(resolved.freshKey)
                ?: world.partCell(resolved.canonicalQuestionId, resolved.part) ?: ""
            if (a.outcome == Outcome.INCORRECT) {
                // Practice-only exams and answers with no known cell add nothing to the fix
                // groups.
                if (!start.practiceOnly && cellId.isNotEmpty())
                    fixRollup[cellId] = (fixRollup[cellId] ?: 0) + 1
                // Sure-but-wrong answers are counted only when auto-graded, including in
                // practice-only exams.
                if (a.grading == Grading.AUTO && a.confidence == Confidence.SURE) sureWrong++
            }
            val kind = if (resolved.part != null) "cq-part" else "mcq"
            // The picked option, marked correct or wrong.
            val optVerdicts = a.choice?.let {
                // Only the picked option gets a verdict; the other options stay unmarked.
                mapOf(it.label to if (a.outcome == Outcome.CORRECT) "correct" else "wrong")
            } ?: emptyMap()
            val cardJson = cards.card(resolved, myBooks, bilingual, false,
                CardState(kind = kind, revealed = true,
                    optionStates = optVerdicts, mock = true))
            items += ExamResultItem(i, cellId, world.cell(cellId)?.topicId ?: "", a.outcome.code,
                a.confidence, cardJson, resolved.part)
        }
        // The fix groups keep the order in which their cells were first missed.
        val fixTopics = fixRollup.map { (cellId, n) ->
            val cell = world.cell(cellId)
            FixGroup(cellId, cell?.topicId ?: "",
                cell?.let { world.topicTitle(it.cell.subtopicId) } ?: "", n) }
        // With no end event yet, a placeholder score is built from the start's format and item
        // count.
        val score = end?.score ?: ExamScore(start.format, 0.0, start.items.size.toDouble(),
            0, 0, start.items.size, 0, 0, null, start.practiceOnly)
        // practiceOnly always comes from the start event, even when the end event's score carries
        // its own value.
        return ExamResult(examId, start.format, start.at, score.copy(practiceOnly = start.practiceOnly),
            items, fixTopics, sureWrong)
    }

    internal fun quickCheckKeys(d: Derived, anchors: List<String>, taken: Set<String>,
                                limit: Int?): Pair<List<String>, String?> {
        // Anchors that do not parse as line refs are dropped here.
        val anchorLines = anchors.mapNotNull { LineRef.parse(it) }.toSet()
        // Page ids of the anchors, plus anchors that name a page only.
        val anchorPages = anchorLines.map { it.pageId }.toSet() +
            anchors.filter { '#' !in it }
        val out = LinkedHashSet<String>()
        world.papers.forEach { p ->
            val ids = p.paper.items.values
                .filter { item -> item.lines.any { it in anchorLines } || item.itemId in anchors }
                .map { it.itemId }
            p.index.teachesFor(ids).forEach { key ->
                val ref = world.entry(key.freshKey) ?: return@forEach
                // Auto-graded MCQ cells only.
                if (ref.cell.ring == PrintedRing.MCQ && ref.entry.grading == Grading.AUTO) out += key.freshKey
            }
        }
        // Fallback: the MCQ cells of the subtopics whose sections start or end on an anchor page.
        if (out.isEmpty()) {
            world.papers.forEach { p ->
                val subtopics = p.index.sections.filter { s ->
                    s.from.pageId in anchorPages || s.to.pageId in anchorPages
                }.map { it.subtopicId }.toSet()
                // The subtopics come from this paper's sections, but cells are collected from
                // every board.
                world.boards.forEach { (_, board) ->
                    board.cells.filter { it.subtopicId in subtopics && it.ring == PrintedRing.MCQ }
                        .forEach { cell -> cell.pool.filter { it.grading == Grading.AUTO && !it.heldOut }
                            .forEach { out += it.freshKey } }
                }
            }
        }
        // The second element is the message the caller shows. Here nothing is printed for the
        // anchors at all, and no keys are returned.
        if (out.isEmpty()) return emptyList<String>() to
            "\u098f\u0987 \u0985\u0982\u09b6\u09c7\u09b0 \u099b\u09be\u09aa\u09be \u09aa\u09cd\u09b0\u09b6\u09cd\u09a8 \u09ac\u0987\u0997\u09c1\u09b2\u09cb\u09a4\u09c7 \u09aa\u09be\u0993\u09df\u09be \u09af\u09be\u09df\u09a8\u09bf"
        // Without an explicit limit, the size is the candidate count clamped to 3..5. For example,
        // 7 candidates ask for 5, and 1 candidate still asks for 3; the pool guard may return
        // fewer than asked.
        val n = limit ?: out.size.coerceIn(Quick.MIN, Quick.MAX)
        val picked = PoolGuard(d, taken).pickOutside(out.toList(), n)
        // Candidates existed but the pool guard withheld every one, so a different message is
        // returned. The message is null whenever anything was picked.
        return picked to (if (picked.isEmpty()) "এই অংশের প্রশ্নগুলো বোর্ডের জন্য রাখা আছে" else null)
    }

    internal fun bankKeys(d: Derived, ids: List<String>, taken: Set<String>): List<String> {
        val guard = PoolGuard(d, taken)
        val seen = HashSet(taken)
        val out = ArrayList<String>()
        for (raw in ids) {
            val id = if (raw.startsWith("cq:")) raw else "cq:$raw"
            val key = BookSessionEngine.parseKey(id)
            // A part-less identity without a live entry of its own stands for its live keys, in order.
            val candidates = if (world.entry(id) == null && key.part == null &&
                world.keysOf(key.canonicalQuestionId).any { it != id && world.entry(it) != null }) {
                world.keysOf(key.canonicalQuestionId).filter { it != id && world.entry(it) != null }.sorted()
            } else listOf(id)
            for (cand in candidates) {
                // seen starts from taken, so already-taken keys are never re-added, and a key
                // reached twice through different ids is served once.
                if (cand in seen) continue
                val ref = world.entry(cand)
                // The guard receives the keys chosen so far in this call.
                val servable = if (ref != null) guard.servable(ref.entry, ref.cell.cellId, Purpose.OUTSIDE, seen)
                    else cards.displayOccurrence(BookSessionEngine.parseKey(cand), emptyList()) != null
                if (servable) { out += cand; seen += cand }
            }
        }
        return out
    }

    /** The identity and fresh-key ids every page of the bank query matches, on every paper. */
    internal fun bankFilterIds(filtersJson: String?): Set<String> {
        if (filtersJson == null) return emptySet()
        val ids = HashSet<String>()
        world.papers.forEach { p ->
            val engine = QueryEngine(p.paper, p.index, calendars(), scopes(), emptyList())
            var cursor: String? = null
            var safety = 0
            // The cursor restarts per paper. The loop stops when a page has no next cursor or
            // after 50 pages, so a paper contributes at most 50 × 200 = 10,000 items.
            do { // page through, at most 50 pages per paper
                val page = engine.run(QueryInput(filtersJson, null, null, null, cursor, 200))
                page.items.forEach { item ->
                    ids += item.q.canonicalQuestionId
                    // Both the identity and the fresh key are added, so admission checks can match
                    // either form.
                    ids += item.q.freshKey
                }
                cursor = page.cursor
            } while (cursor != null && ++safety < 50)
        }
        return ids
    }

    /** The question identities with an exam source among the goal's exams. */
    internal fun pastPaperIds(profile: Profile): Set<String> {
        // A profile without a goal id falls back to the goal mapped from its legacy goal.
        val goalKey = config.goal(profile.goalId ?: config.goalForLegacy(profile.goal).goalId)
        if (goalKey.examIds.isEmpty()) return emptySet()
        return world.papers.flatMap { it.paper.bank.occurrences.values }
            .filter { occurrence -> occurrence.sources.any { s ->
                s.kind == "exam" && s.examId in goalKey.examIds } }
            .map { it.canonicalQuestionId }.toSet()
    }

    // ---- the exam builder ----

    fun examRules(profile: Profile): ExamRules =
        config.rulesFor(config.goal(profile.goalId ?: config.goalForLegacy(profile.goal).goalId))

    /** How many questions the format can place for this builder state. */
    fun examSupply(derived: Derived, profile: Profile, format: ExamFormat, config: ExamConfig): Int =
        when (format) {
            // Int.MAX_VALUE removes the cap so the whole guarded supply is counted.
            ExamFormat.MCQ -> mcqSupply(derived, config.topics, Int.MAX_VALUE, examOnly(profile, config)).size
            ExamFormat.CQ -> cqSupply(derived, config.topics, examOnly(profile, config)).size
            ExamFormat.WRITTEN -> 0
        }

    /** How many questions the source and topics admit, before the pool guard. */
    fun examEligible(derived: Derived, profile: Profile, format: ExamFormat, config: ExamConfig): Int =
        when (format) {
            ExamFormat.MCQ -> mcqCandidates(derived, config.topics, examOnly(profile, config)).size
            // Passing guarded = false makes this count differ from examSupply only by the pool
            // guard.
            ExamFormat.CQ -> cqSupply(derived, config.topics, examOnly(profile, config), false).size
            ExamFormat.WRITTEN -> 0
        }

    /** True when fewer questions can be placed than are eligible. */
    fun examCapped(derived: Derived, profile: Profile, format: ExamFormat, config: ExamConfig): Boolean =
        examSupply(derived, profile, format, config) < examEligible(derived, profile, format, config)

    fun examMinutes(profile: Profile, format: ExamFormat, count: Int): Int {
        val fr = examRules(profile).format(format.code)
        return when (format) {
            ExamFormat.MCQ -> mcqMinutes(fr, count)
            // CQ time is 25 minutes when the format has no total.
            ExamFormat.CQ -> fr?.totalMinutes ?: 25
            ExamFormat.WRITTEN -> 0
        }
    }

    /** The exam source as the set of admitted ids; null admits everything. An unknown paper
     *  admits nothing. */
    internal fun examOnly(profile: Profile, config: ExamConfig): Set<String>? = when (config.source) {
        ExamSource.ALL -> null
        ExamSource.PAST_PAPERS -> pastPaperIds(profile)
        ExamSource.BANK -> bankFilterIds(config.filtersJson)
        // An unknown exam paper yields an empty set, which admits nothing, unlike null, which
        // admits everything.
        ExamSource.ONE_PAPER -> world.papers.flatMap { it.paper.examPapers.orEmpty() }
            .firstOrNull { it.examPaperId == config.examPaperId }?.held
            ?.flatMap { it.canonicalQuestionIds }?.toSet() ?: emptySet()
    }

    private fun mcqCandidates(d: Derived, topics: List<String>, only: Set<String>?): List<String> {
        val today = book(d).today
        val out = ArrayList<String>()
        world.boards.forEach { (_, board) ->
            if (topics.isNotEmpty() && board.topicId !in topics) return@forEach
            // MCQ cells are taken in wedge order.
            board.cells.filter { it.ring == PrintedRing.MCQ }.sortedBy { it.wedge }.forEach { cell ->
                cell.pool.forEach { e ->
                    if (e.grading == Grading.AUTO && !e.heldOut && !world.expired(e, today) &&
                        (only == null || e.q.canonicalQuestionId in only || e.q.freshKey in only))
                        out += e.freshKey
                }
            }
        }
        return out
    }

    /** Auto-graded live MCQ fresh keys of the topics, in wedge order, picked through the pool guard. */
    internal fun mcqSupply(d: Derived, topics: List<String>, cap: Int = Int.MAX_VALUE,
                           only: Set<String>? = null): List<String> =
        PoolGuard(d, emptySet()).pickOutside(mcqCandidates(d, topics, only), cap)

    /** CQ supply: unpresented boss identities of the topics, reserved bosses first. When
     *  [guarded], a non-reserved boss needs every part servable. */
    internal fun cqSupply(
        d: Derived, topics: List<String>, only: Set<String>? = null,
        guarded: Boolean = true,
    ): List<String> {
        val truth = book(d).fresh
        val guard = PoolGuard(d, emptySet())
        val out = ArrayList<String>()
        // Two passes over every board: all reserved bosses of all topics come before any
        // non-reserved one. The cq !in out check keeps an identity listed once.
        for (reserved in listOf(true, false)) {
            world.boards.forEach { (_, board) ->
                if (topics.isNotEmpty() && board.topicId !in topics) return@forEach
                board.bosses.filter { it.reserved == reserved }.forEach { b ->
                    val cq = b.canonicalQuestionId
                    // The admitted set may hold the identity either plain or with the "cq:"
                    // prefix.
                    if ((only == null || cq in only || ("cq:$cq") in only)
                        && truth.presentationsOfQuestion(cq).isEmpty() && cq !in out
                        && (!guarded || b.reserved || partsServable(guard, cq)))
                        out += cq
                }
            }
        }
        return out
    }

    /** Every live key of the identity must itself be servable. */
    private fun partsServable(guard: PoolGuard, canonicalQuestionId: String): Boolean {
        val seen = HashSet<String>()
        // Keys are checked in sorted order. Each accepted key joins seen before the next check,
        // and keys without a live entry are skipped.
        for (key in world.keysOf(canonicalQuestionId).sorted()) {
            val entry = world.entry(key) ?: continue
            if (!guard.servable(entry.entry, entry.cell.cellId, Purpose.OUTSIDE, seen)) return false
            seen += key
        }
        return true
    }

    companion object {
        /** MCQ minutes: seconds per question when set, else total minutes scaled to the count
         *  (rounded up), else total minutes, else one minute per question. Never below 1. */
        fun mcqMinutes(fr: FormatRule?, count: Int): Int {
            val per = fr?.secondsPerQuestion
            val total = fr?.totalMinutes
            val qc = fr?.questionCount
            return when {
                // Seconds per question, rounded up to whole minutes. For example, 45 s for 20
                // questions gives (900 + 59) / 60 = 15.
                per != null -> maxOf(1, (per * count + 59) / 60)
                total != null && qc != null && qc > 0 ->
                    maxOf(1, ((total.toLong() * count + qc - 1) / qc).toInt())
                // With no usable question count (missing or not above zero), the whole total
                // applies regardless of count.
                total != null -> maxOf(1, total)
                else -> maxOf(1, (count * 60 + 59) / 60)
            }
        }
    }

    /** Quick Check size bounds. */
    private object Quick {
        const val MAX = 5
        const val MIN = 3
    }
}
