package com.ixdevia.student.spike.exam

import com.ixdevia.student.spike.learn.config.ExamRules
import com.ixdevia.student.spike.learn.config.ProductConfig
import com.ixdevia.student.spike.learn.course.Course
import com.ixdevia.student.spike.learn.course.CourseCellLabel
import com.ixdevia.student.spike.learn.engine.AnswerMode
import com.ixdevia.student.spike.learn.engine.AnswerV2
import com.ixdevia.student.spike.learn.engine.Bucket
import com.ixdevia.student.spike.learn.engine.Calibration
import com.ixdevia.student.spike.learn.engine.CalibrationReport
import com.ixdevia.student.spike.learn.engine.CellState
import com.ixdevia.student.spike.learn.engine.Confidence
import com.ixdevia.student.spike.learn.engine.Derived
import com.ixdevia.student.spike.learn.engine.ExamAvailability
import com.ixdevia.student.spike.learn.engine.ExamEndEvent
import com.ixdevia.student.spike.learn.engine.ExamFormat
import com.ixdevia.student.spike.learn.engine.ExamResult
import com.ixdevia.student.spike.learn.engine.ExamResultItem
import com.ixdevia.student.spike.learn.engine.ExamStartV2
import com.ixdevia.student.spike.learn.engine.LearningEvent
import com.ixdevia.student.spike.learn.engine.Milestone
import com.ixdevia.student.spike.learn.engine.Outcome
import com.ixdevia.student.spike.learn.index.Grading

import org.json.JSONArray
import org.json.JSONObject

/**
 * Display helpers for mock exams: menu, lobby, result, history and the library filter.
 * All pure (no context), so they unit-test; this only reshapes what the student reads.
 */
object ExamClean {
    /** An end event older than this is history, not "just now". */
    const val FRESH_MS = 5 * 60 * 1_000L

    /** At least this fraction → celebration. */
    const val CELEBRATE_AT = 0.70f

    /** A cited line ref: `<source>#<anchor>`, neither part empty nor containing '#' or whitespace. */
    private val LINE_REF = Regex("""^[^#\s]+#[^#\s]+$""")

    /**
     * The format the hero card shows right now. The goal wins only when it is enabled and not
     * WRITTEN; otherwise MCQ, then CQ, if enabled; none enabled (or no availability) → null.
     */
    fun heroFormat(availability: Map<ExamFormat, ExamAvailability>?, goal: ExamFormat?): ExamFormat? {
        if (availability == null) return null
        // A format missing from the map counts as disabled, the same as enabled == false.
        fun ok(format: ExamFormat?): Boolean = format != null && availability[format]?.enabled == true
        return when {
            // WRITTEN is never the hero format, even when it is the goal and enabled. It falls
            // through to MCQ, then CQ.
            goal != ExamFormat.WRITTEN && ok(goal) -> goal
            ok(ExamFormat.MCQ) -> ExamFormat.MCQ
            ok(ExamFormat.CQ) -> ExamFormat.CQ
            else -> null
        }
    }

    /**
     * The chapters the exam covers, as a name: one chapter → its title; many → "N টি অধ্যায়";
     * none with content → "সব অধ্যায়".
     */
    fun scopeTitle(course: Course): String {
        // Only chapters with content and at least one topic count toward the scope. Empty shells
        // would inflate "N টি অধ্যায়".
        val chapters = course.papers.flatMap { it.chapters }
            .filter { it.hasContent && it.topics.isNotEmpty() }
        return when (chapters.size) {
            0 -> "সব অধ্যায়"  // no content yet - never a zero count
            1 -> chapters.first().title
            else -> "${ExamText.n(chapters.size)}টি অধ্যায়"
        }
    }

    /** The in-session bar label: "MCQ · ২ নং অধ্যায়". */
    fun heroTitle(format: ExamFormat, scope: String): String =
        "${ExamText.formatKind(format)} · $scope"

    /** The hero card's one-line summary of the format's rules. */
    fun heroMeta(format: ExamFormat, config: ProductConfig, rules: ExamRules, supply: Int): String {
        val r = rules.format(format.code)
        return when (format) {
            ExamFormat.CQ -> "১টি পূর্ণ সৃজনশীল প্রশ্ন · ${ExamText.minutesText(BookExam.cqMinutes(r))} · নিজে দেওয়া নম্বর"
            else -> {
                // Clamped to 1 so the card never says zero questions, and the minutes are always
                // figured for at least one question.
                val n = BookExam.defaultLength(BookExam.offeredCounts(config), supply).coerceAtLeast(1)
                "${ExamText.n(n)}টি ছাপা প্রশ্ন · ${ExamText.minutesText(BookExam.mcqMinutes(r, n))} · ${BookExam.penaltyText(BookExam.penalty(r))}"
            }
        }
    }

    /** One format row's rule line (CQ shows no negative marking). */
    fun formatMeta(format: ExamFormat, rules: ExamRules): String {
        val r = rules.format(format.code)
        return when (format) {
            ExamFormat.MCQ ->
                "প্রতি প্রশ্নে ${BookExam.perQuestion(r)} · ${BookExam.penaltyText(BookExam.penalty(r))}"
            ExamFormat.CQ -> "১টি পূর্ণ প্রশ্ন · ${ExamText.minutesText(BookExam.cqMinutes(r))}"
            ExamFormat.WRITTEN -> "বইয়ের লিখিত সমস্যা"
        }
    }

    /** The format-select row title. */
    fun formatRowTitle(format: ExamFormat): String = when (format) {
        ExamFormat.MCQ -> "MCQ মডেল টেস্ট"
        ExamFormat.CQ -> "সৃজনশীল (CQ)"
        ExamFormat.WRITTEN -> "লিখিত"
    }

    // ---- history row ----------------------------------------------------------------

    /**
     * Completed exams, newest first (by day, then by start time). Pairs every [ExamEndEvent] with
     * its start and sums the exam's [AnswerV2] events (those with a cell) for the wrong count.
     * End events without a start or a score are skipped. Each row also carries its scope: the
     * chapters its questions came from, via [cellOf] on the start's items plus the answered cells.
     */
    fun pastRows(
        events: List<LearningEvent>,
        course: Course = Course.EMPTY,
        cellOf: (String) -> String? = { null },
    ): List<PastRow> {
        // If two starts share an examId, associateBy keeps the later one in the list.
        val starts = events.filterIsInstance<ExamStartV2>().associateBy { it.examId }
        val wrongByExam = HashMap<String, Int>()
        val cellsByExam = HashMap<String, MutableSet<String>>()
        for (e in events) {
            if (e !is AnswerV2) continue
            val examId = e.examId ?: continue
            // An empty cellId is treated like a missing one. Such answers add to neither the wrong
            // count nor the scope.
            val cellId = e.cellId?.takeIf { it.isNotEmpty() } ?: continue
            // The LinkedHashSet drops repeat answers to the same cell, so the scope sees each cell
            // once.
            cellsByExam.getOrPut(examId) { LinkedHashSet() }.add(cellId)
            // Every INCORRECT answer event with a cell adds one. Two such events in the same exam
            // count as two wrongs.
            if (e.outcome == Outcome.INCORRECT) wrongByExam[examId] = (wrongByExam[examId] ?: 0) + 1
        }
        return events.filterIsInstance<ExamEndEvent>().mapNotNull { end ->
            val start = starts[end.examId] ?: return@mapNotNull null
            val score = end.score ?: return@mapNotNull null
            // Cells from the start's items and from the answers may overlap. scopeOf collapses
            // them by chapter.
            val cells = start.items.mapNotNull { cellOf(it.q.freshKey) } + cellsByExam[end.examId].orEmpty()
            // start.at travels alongside the row only as the tiebreaker for rows on the same day.
            // It is dropped after sorting.
            PastRow(
                end.examId, start.format, start.day, score.raw, score.max,
                wrongByExam[end.examId] ?: 0, start.practiceOnly,
                scope = scopeOf(course, cells),
            ) to start.at
        }.sortedWith(compareByDescending<Pair<PastRow, Long>> { it.first.day }
            .thenByDescending { it.second })
            .map { it.first }
    }

    /** The scope name for a row: the single chapter the questions came from, "N টি অধ্যায়", or null when none resolve. */
    fun scopeOf(course: Course, cellIds: Collection<String>): String? {
        // Cell ids unknown to the course, and topics with no chapter, drop out here rather than
        // failing.
        val chapters = cellIds.mapNotNull { id -> course.cell(id)?.topicId?.let { course.chapterOfTopic(it) } }
            .distinctBy { it.chapterId }
        return when (chapters.size) {
            0 -> null
            1 -> chapters.single().title
            else -> "${ExamText.n(chapters.size)}টি অধ্যায়"
        }
    }

    /**
     * The title for a run: the format plus the chapters it covered ("MCQ · ২ নং অধ্যায়").
     * Falls back to the short format label when the start or its scope can't be resolved.
     */
    fun runTitle(
        format: ExamFormat,
        events: List<LearningEvent>,
        examId: String,
        course: Course,
        cellOf: (String) -> String?,
    ): String {
        // This matches the first start with this examId in list order.
        val start = events.filterIsInstance<ExamStartV2>().firstOrNull { it.examId == examId }
        val scope = start?.let { scopeOf(course, it.items.mapNotNull { it.q.freshKey.let(cellOf) }) }
        return if (scope != null) heroTitle(format, scope) else ExamText.formatShort(format)
    }

    /** A past-attempts row's title - the same label the in-session bar shows. */
    fun pastTitle(row: PastRow): String =
        row.scope?.let { heroTitle(row.format, it) } ?: ExamText.formatShort(row.format)

    // ---- result reveal -------------------------------------------------------------

    /**
     * Meta line for a past-attempts row: "MAX-এ RAW · day · verdict", where the verdict is
     * practice, the number of wrongs sent to revision, or no wrongs.
     */
    fun pastMeta(row: PastRow, today: String): String {
        val verdict = when {
            row.practiceOnly -> "অনুশীলন"
            row.wrong > 0 -> "${ExamText.n(row.wrong)}টি ভুল রিভিশনে গেছে"
            else -> "কোনো ভুল নেই"
        }
        return "${ExamText.num(row.max)}-এ ${ExamText.num(row.raw)} · ${ExamText.dayLabel(row.day, today)} · $verdict"
    }

    /**
     * The history row's score badge: the raw score (never below 0) rounded half up to a whole
     * Bangla numeral.
     */
    fun pastBadge(row: PastRow): String =
        ExamText.n(Math.floor(row.raw.coerceAtLeast(0.0) + 0.5).toInt())

    /**
     * The XP the exam's payout paid: the milestones whose `at` equals the end event's own
     * timestamp. 0 when there is no end event for [examId] or nothing was paid.
     */
    fun mockXp(milestones: List<Milestone>, events: List<LearningEvent>, examId: String): Int {
        // Only the first end event for the exam is used.
        val at = events.filterIsInstance<ExamEndEvent>().firstOrNull { it.examId == examId }?.at
            ?: return 0
        // Milestones are matched by exact timestamp equality, so XP is attributed only if the
        // payout used the end event's own `at`.
        return milestones.filter { it.at == at }.sumOf { it.xp }
    }

    /** Was the end event recorded within [FRESH_MS] of [now]? A replayed result opens quiet. */
    fun justFinished(events: List<LearningEvent>, examId: String, now: Long): Boolean {
        val at = events.filterIsInstance<ExamEndEvent>().firstOrNull { it.examId == examId }?.at
            ?: return false
        val age = now - at
        // The range is inclusive, so an age of exactly 300000 ms still counts as fresh. A negative
        // age, meaning the end event lies after now, is never fresh.
        return age in 0..FRESH_MS
    }

    /** fraction ≥ [CELEBRATE_AT] AND not practice-only (and max > 0 - no vacuous cheers). */
    fun celebrates(result: ExamResult, fraction: Float): Boolean =
        !result.score.practiceOnly && result.score.max > 0 && fraction >= CELEBRATE_AT

    /** A card's (wrongLabel, keyLabel); the answer's keyLabel wins over the correct option's label. (null, null) on bad json. */
    fun picks(cardJson: String): Pair<String?, String?> = runCatching {
        // Malformed JSON throws inside runCatching and yields (null, null).
        val o = JSONObject(cardJson)
        // With no "options" array, both picks stay null unless the answer supplies a keyLabel.
        val opts = o.optJSONArray("options") ?: JSONArray()
        var wrong: String? = null
        var key: String? = null
        for (i in 0 until opts.length()) {
            val opt = opts.optJSONObject(i) ?: continue
            // If several options share a state, the last one in the array wins. A missing "label"
            // becomes empty and so null.
            when (opt.optString("state")) {
                "wrong" -> wrong = opt.optString("label").takeIf { it.isNotEmpty() }
                "correct" -> key = opt.optString("label").takeIf { it.isNotEmpty() }
            }
        }
        val answer = o.optJSONObject("answer")
        // The isNull check keeps an explicit JSON null from being read as a label.
        val keyLabel = if (answer != null && !answer.isNull("keyLabel"))
            answer.optString("keyLabel").takeIf { it.isNotEmpty() } else null
        // An explicit answer keyLabel overrides the label of the option marked correct.
        key = keyLabel ?: key
        wrong to key
    }.getOrDefault(null to null)

    /** "তুমি: (wrong) · ঠিক: (key)" - the compact per-wrong-item line on the result screen. */
    fun wrongMeta(cardJson: String): String? {
        val (w, k) = picks(cardJson)
        return when {
            // A wrong pick without a known key shows nothing. Without a key there is no line at
            // all.
            w != null && k != null -> "তুমি: ($w) · ঠিক: ($k)"
            k != null -> "ঠিক: ($k)"
            else -> null
        }
    }

    /** The book line a wrong item jumps to: the first valid cited ref in stimulus, stem, then the parts' lines. */
    fun firstLineRef(cardJson: String): String? = runCatching {
        val o = JSONObject(cardJson)
        fun firstValid(array: JSONArray?): String? {
            if (array == null) return null
            for (i in 0 until array.length()) {
                // Non-string or absent refs are skipped, not stringified.
                val ref = array.optJSONObject(i)?.opt("ref") as? String ?: continue
                // A ref needs exactly one '#' with text on both sides. "ch2#p14" passes; "ch2#",
                // "#p14" and "a#b#c" do not.
                if (LINE_REF.matches(ref)) return ref
            }
            return null
        }
        // Search order is all of stimulus, then all of stem, then each part's lines in part order.
        // The first valid ref anywhere wins.
        firstValid(o.optJSONArray("stimulus"))
            ?: firstValid(o.optJSONArray("stem"))
            ?: run {
                val parts = o.optJSONArray("parts")
                var found: String? = null
                if (parts != null) for (i in 0 until parts.length()) {
                    // A part without a "lines" array, or a non-object part, is passed over.
                    found = firstValid(parts.optJSONObject(i)?.optJSONArray("lines"))
                    if (found != null) break
                }
                found
            }
    }.getOrNull()

    /** The result screen's wrong-items list. */
    fun wrongItems(result: ExamResult): List<ExamResultItem> =
        result.items.filter { it.outcome == Outcome.INCORRECT.code }

    /**
     * Skipped items, listed in their own section apart from the wrongs - a blank is not a
     * confirmed wrong. CQ has no skips → empty.
     */
    fun skippedItems(result: ExamResult): List<ExamResultItem> =
        if (result.format == ExamFormat.CQ) emptyList()
        else result.items.filter { ExamText.isSkip(it.outcome) }

    /** How many answers marked sure were correct; "এই টেস্টে কোনো উত্তর ‘নিশ্চিত’ বলা হয়নি" when none. CQ has no confidence → null. */
    fun sureLine(result: ExamResult): String? {
        if (result.format == ExamFormat.CQ) return null
        // Skipped items are excluded even if marked sure, so a blank never counts against the sure
        // accuracy.
        val answered = result.items.filter { it.confidence == Confidence.SURE && !ExamText.isSkip(it.outcome) }
        if (answered.isEmpty()) return "এই টেস্টে কোনো উত্তর ‘নিশ্চিত’ বলা হয়নি"
        val correct = answered.count { it.outcome == Outcome.CORRECT.code }
        return "এই টেস্টে ‘নিশ্চিত’ বলে ${ExamText.n(answered.size)}টির ${ExamText.n(correct)}টি ঠিক"
    }

    // ---- metacognition viz -----------------------------------------------------------

    /** A bucket's percentage; an empty bucket has none. */
    fun percent(b: Bucket): Int? = ExamText.percentOf(b)

    /** Calibration verdict line: sample-size gate first (20 answers), then over-/underconfidence. */
    fun calibrationVerdict(r: CalibrationReport): String {
        // Only sure and guess answers form the sample. It must reach 20 before any over- or
        // underconfidence verdict is shown.
        val sample = r.sure.n + r.guess.n
        return when {
            // The 20 here must match the threshold in the check above, since the line tells the
            // student how far they are from it.
            sample < Calibration.MIN_CARD -> "আরও উত্তর দিলে হিসাবটা আরও ঠিক হবে (২০টির মধ্যে ${ExamText.n(sample)}টি হয়েছে)।"
            r.overconfident -> "নিশ্চিত বললেও প্রায়ই ভুল হচ্ছে — উত্তর দেওয়ার আগে একবার মিলিয়ে নাও।"
            r.underconfident -> "আন্দাজ বললেও বেশিরভাগ ঠিক হচ্ছে — তুমি নিজের চেয়ে বেশি জানো। যেটা বই না দেখে আবার পারবে, সেটায় ‘নিশ্চিত’ চাপো।"
            else -> "‘নিশ্চিত’ আর ‘আন্দাজ’ — দুটোই মোটামুটি ঠিক মাপে মিলছে।"
        }
    }

    /** Closed cells as a rounded percentage of the total; 0 when there are none. */
    fun readyPercent(c: Coverage): Int =
        if (c.total > 0) Math.floor(c.closed * 100.0 / c.total + 0.5).toInt() else 0

    /**
     * Per-chapter readiness rows: the closable cells' coverage (syllabus-excluded cells left out)
     * plus the chapter's auto-graded, non-skipped exam answers and how many were correct.
     */
    fun chapterRows(course: Course, derived: Derived, events: List<LearningEvent>): List<ChapterReady> {
        val examCorrect = HashMap<String, IntArray>()  // chapterId → [total, correct]
        for (e in events) {
            // Only auto-graded, non-skipped answers given in EXAM mode count. Practice answers and
            // self-marked answers never feed the mock line.
            if (e !is AnswerV2 || e.mode != AnswerMode.EXAM || e.grading != Grading.AUTO || e.skipped) continue
            val cellId = e.cellId ?: continue
            val topicId = course.cell(cellId)?.topicId ?: continue
            val chapter = course.chapterOfTopic(topicId) ?: continue
            // An answer whose chapter has no chapterId cannot be grouped and is dropped.
            val chapterId = chapter.chapterId ?: continue
            val acc = examCorrect.getOrPut(chapterId) { IntArray(2) }
            acc[0]++
            if (e.outcome == Outcome.CORRECT) acc[1]++
        }
        return course.papers.flatMap { it.chapters }
            .filter { it.hasContent && it.topics.isNotEmpty() }
            .map { chapter ->
                var total = 0; var closed = 0; var touched = 0; var reopened = 0
                for (topic in chapter.topics) {
                    val topicState = derived.topics[topic.topicId]
                    for (cell in topic.cells) {
                        // Only CLOSABLE cells make up a chapter's total. Other labels never count
                        // toward readiness.
                        if (cell.label != CourseCellLabel.CLOSABLE) continue
                        val cellStatus = topicState?.cells?.get(cell.cellId)
                        // Syllabus-excluded cells leave the denominator entirely. They do not
                        // lower the readiness percent.
                        if (cellStatus?.syllabusExcluded == true) continue
                        total++
                        when (cellStatus?.state) {
                            // A REOPENED cell counts as touched as well as reopened, so touched
                            // covers both SCRATCH and REOPENED. A cell with no state adds to the
                            // total only.
                            CellState.CLOSED -> closed++
                            CellState.SCRATCH -> touched++
                            CellState.REOPENED -> { touched++; reopened++ }
                            else -> {}
                        }
                    }
                }
                // A chapter with no qualifying exam answers gets 0 answered and 0 correct.
                // chapterMeta then omits the mock line.
                val corr = examCorrect[chapter.chapterId]
                ChapterReady(
                    chapterId = chapter.chapterId, number = chapter.number, title = chapter.title,
                    coverage = Coverage(touched, closed, total, reopened),
                    mockAnswered = corr?.get(0) ?: 0, mockCorrect = corr?.get(1) ?: 0,
                )
            }
    }

    /**
     * A ready row's line: the coverage's type count plus the mock-test line when the chapter
     * has recorded exam answers.
     */
    fun chapterMeta(r: ChapterReady): String =
        listOfNotNull(
            ExamText.typeCount(r.coverage),
            if (r.mockAnswered > 0) "মডেল টেস্টে ${ExamText.n(r.mockAnswered)}টির ${ExamText.n(r.mockCorrect)}টি ঠিক"
            else null,
        ).joinToString(" · ")

    // ---- library scope filter ----------------------------------------------------------

    /**
     * Group all topic ids by chapter, in [all]'s order - the exam selector's chapter chips.
     * Topics without a chapter are left out.
     */
    fun chapterChips(course: Course, all: List<String>, chosen: Collection<String>): List<ChapterChip> {
        // A LinkedHashMap keeps the chips in the order each chapter first appears in [all].
        val groups = LinkedHashMap<String, Pair<String, MutableList<String>>>()
        for (id in all) {
            val chapter = course.chapterOfTopic(id) ?: continue
            // Topics from one chapter are gathered under its first-seen title, even when they are
            // not adjacent in [all].
            groups.getOrPut(chapter.chapterId) { chapter.title to mutableListOf() }.second += id
        }
        val chosenSet = chosen.toSet()
        return groups.map { (chapterId, pair) ->
            ChapterChip(chapterId, pair.first, pair.second, pair.second.count { it in chosenSet })
        }
    }

    /** Toggle one chapter's topics in/out of the selection, preserving [all]'s order. */
    fun toggleChapter(chip: ChapterChip, all: List<String>, chosen: List<String>): List<String> {
        val set = chosen.toSet()
        // A fully chosen chapter is cleared. A partial or empty one becomes fully chosen, so
        // toggling 2/3 selects all 3.
        val next = if (chip.all) set - chip.topicIds.toSet() else set + chip.topicIds
        // Re-filtering through [all] restores its order. It also drops any chosen id that is not
        // in [all].
        return all.filter { it in next }
    }

    /** Chip label: the bare title when complete or empty, "title · n/k" when partial. */
    fun chipLabel(chip: ChapterChip): String =
        if (chip.some && !chip.all) "${chip.title} · ${ExamText.n(chip.chosen)}/${ExamText.n(chip.topicIds.size)}"
        else chip.title
}
