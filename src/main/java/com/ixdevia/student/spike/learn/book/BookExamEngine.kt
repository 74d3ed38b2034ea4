/*
 * Runs a book-mode exam as a state machine whose entire state is one JSON string held in
 * ExamState. start builds the items, a parallel answers array, the scoring values and an optional
 * deadline. apply and resume parse that JSON, act according to the stored phase, and return a new
 * state, a view and learning events; an expired deadline is always turned into a Timeout first.
 * MCQ exams move from running to submitted through submit, which grades each item by option-text
 * hash. CQ exams move through cq-attempt, cq-selfmark and submitted, where cqFinish turns the
 * student's per-part marks into events; scoreOf and view read the same JSON fields.
 */
package com.ixdevia.student.spike.learn.book

import com.ixdevia.student.spike.learn.book.BookSessionEngine.Companion.parseKey
import com.ixdevia.student.spike.learn.config.ExamRules
import com.ixdevia.student.spike.learn.engine.AnswerMode
import com.ixdevia.student.spike.learn.engine.AnswerShownEvent
import com.ixdevia.student.spike.learn.engine.AnswerV2
import com.ixdevia.student.spike.learn.engine.ChoiceResponse
import com.ixdevia.student.spike.learn.engine.Confidence
import com.ixdevia.student.spike.learn.engine.CqSelfMarkV2
import com.ixdevia.student.spike.learn.engine.Derived
import com.ixdevia.student.spike.learn.engine.EventIdsV2
import com.ixdevia.student.spike.learn.engine.ExamAvailability
import com.ixdevia.student.spike.learn.engine.ExamConfig
import com.ixdevia.student.spike.learn.engine.ExamDriver
import com.ixdevia.student.spike.learn.engine.ExamEndEvent
import com.ixdevia.student.spike.learn.engine.ExamFormat
import com.ixdevia.student.spike.learn.engine.ExamHeader
import com.ixdevia.student.spike.learn.engine.ExamInput
import com.ixdevia.student.spike.learn.engine.ExamItemV2
import com.ixdevia.student.spike.learn.engine.ExamScore
import com.ixdevia.student.spike.learn.engine.ExamSource
import com.ixdevia.student.spike.learn.engine.ExamStartV2
import com.ixdevia.student.spike.learn.engine.ExamState
import com.ixdevia.student.spike.learn.engine.ExamTransition
import com.ixdevia.student.spike.learn.engine.ExamView
import com.ixdevia.student.spike.learn.engine.InputUi
import com.ixdevia.student.spike.learn.engine.LearningClock
import com.ixdevia.student.spike.learn.engine.LearningEvent
import com.ixdevia.student.spike.learn.engine.NavTile
import com.ixdevia.student.spike.learn.engine.Outcome
import com.ixdevia.student.spike.learn.engine.Phase
import com.ixdevia.student.spike.learn.engine.PrintedMarkPart
import com.ixdevia.student.spike.learn.engine.ReviewTag
import com.ixdevia.student.spike.learn.engine.SelfMark
import com.ixdevia.student.spike.learn.engine.StudyTime
import com.ixdevia.student.spike.learn.expr.Fnv1a
import com.ixdevia.student.spike.learn.index.Grading
import com.ixdevia.student.spike.learn.index.KeyHash
import com.ixdevia.student.spike.learn.index.QKey
import com.ixdevia.student.spike.learn.store.Profile

import java.math.BigDecimal
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/**
 * محرّك امتحان وضع الكتاب: `(state, input) → (state, view, events)`، والساعة مكوِّن مُحقَن.
 * كل عنصر يحمل مرجعَين: QKey + occurrenceId (للعرض).
 */
internal class BookExamEngine(
    private val engine: BookEngine,
    private val derivedAt: (List<LearningEvent>) -> Derived,
    private val profile: Profile,
    private val clock: LearningClock,
    private val newId: () -> String,
) : ExamDriver {
    /**
     * Rules are re-read from the engine on every call. An MCQ exam copies its penalty and marks
     * into the state at start, so its score does not follow later rule changes; markParts still
     * reads CQ part marks live.
     */
    fun rules(): ExamRules = engine.examRules(profile)

    /**
     * The lookup can return null, and every caller supplies its own default when it does.
     */
    private fun formatRule(f: ExamFormat) = rules().format(f.code)

    /**
     * These are getters rather than stored fields, so each access goes through the engine's
     * current world and cards and the profile's current book list.
     */
    private val world get() = engine.world
    private val cards get() = engine.cards
    private val myBooks get() = profile.myBooks

    /**
     * Thin delegate: cap limits how many keys come back, and a non-null only restricts the result
     * to those keys.
     */
    fun mcqSupply(
        d: Derived,
        topics: List<String>,
        cap: Int = Int.MAX_VALUE,
        only: Set<String>? = null,
    ): List<String> = engine.mcqSupply(d, topics, cap, only)

    fun cqSupply(d: Derived, topics: List<String>, only: Set<String>? = null): List<String> =
        engine.cqSupply(d, topics, only)

    /**
     * derivedAt(emptyList()) derives progress from recorded history alone, with no pending events
     * added. WRITTEN is always reported as unavailable with no sizes, and CQ offers a single size
     * of 1 whenever any stem exists.
     */
    override fun availability(topics: List<String>): List<ExamAvailability> {
        val d = derivedAt(emptyList())
        val mcq = mcqSupply(d, topics).size
        val bp = engine.config.blueprint("bp-mcq")
        val stocks = bp?.sections?.firstOrNull()?.counts ?: listOf(10, 25, 50)
        // Offered sizes are the blueprint's first-section counts (or 10, 25, 50) that the supply
        // can fill. With 18 questions this gives [10]. With 7 none fit, so [7] is offered. With 0
        // the list is empty.
        val sizes = stocks.filter { it <= mcq }.ifEmpty { if (mcq > 0) listOf(mcq) else emptyList() }
        val cq = cqSupply(d, topics).size
        return listOf(
            ExamAvailability(
                ExamFormat.MCQ, mcq, mcq > 0,
                if (mcq > 0) null else "তোমার বইগুলোতে অ্যাপ নিজে মেলাতে পারে এমন MCQ এখনো নেই", sizes,
            ),
            ExamAvailability(ExamFormat.WRITTEN, 0, false, "বই\u09dfের উত্তর এখনো অ্যাপ নিজে মেলাতে পারে না", emptyList()),
            ExamAvailability(
                ExamFormat.CQ, cq, cq > 0,
                if (cq > 0) null else "না-দেখা পূর্ণ সৃজনশীল প্রশ্ন নেই", if (cq > 0) listOf(1) else emptyList(),
            ),
        )
    }

    /**
     * True when fewer questions exist than requested; for example, 20 available against 25
     * requested returns true.
     */
    fun capped(topics: List<String>, requested: Int) =
        mcqSupply(derivedAt(emptyList()), topics).size < requested

    override fun start(format: ExamFormat, config: ExamConfig): ExamTransition {
        val now = clock.now()
        val zone = clock.zone()
        val day = StudyTime.dayKey(now, zone)
        val examId = newId()
        val derived = derivedAt(emptyList())
        val r = rules()
        // "ev" 2 tags the JSON layout that resume, apply, scoreOf and view all read.
        val st = JSONObject().put("ev", 2).put("examId", examId)
            .put("format", format.code).put("rulesRef", r.ref)
            .put("blueprintId", config.blueprintId ?: when (format) {
                // When no blueprint is given, MCQ uses "bank" for bank-sourced exams and "bp-mcq"
                // otherwise, and every other format uses "bp-cq".
                ExamFormat.MCQ -> if (config.source == ExamSource.BANK) "bank" else "bp-mcq"
                else -> "bp-cq"
            })
            .put("source", config.source.code).put("startedAt", now).put("index", 0)
            .put("topics", JSONArray(config.topics)).put("phase", if (format == ExamFormat.CQ) "cq-attempt" else "running")
        val items = JSONArray()
        val only = engine.examOnly(profile, config)
        // Penalty and marks are kept as decimal strings so scoreOf can rebuild exact BigDecimals.
        // The defaults are 0 and 1, and minutes 0 means no deadline is set.
        var penalty = "0"
        var marks = "1"
        var minutes = 0
        when (format) {
            ExamFormat.MCQ -> {
                val supply = mcqSupply(derived, config.topics, cap = config.count, only = only)
                // ترتيب حتميّ بحسب examId يُبقي أعضاء المجموعة الواحدة متجاورين.
                val order = mockOrder(examId, supply)
                for (key in order) {
                    // Keys with no displayable occurrence in the student's books are dropped, so
                    // the item count can be below the supply size.
                    val occ = cards.displayOccurrence(parseKey(key), myBooks) ?: continue
                    items.put(JSONObject().put("key", key).put("occurrenceId", occ.occurrenceId))
                }
                val mcq = formatRule(ExamFormat.MCQ)
                // stripTrailingZeros plus toPlainString stores 0.250 as "0.25" and 1.00 as "1",
                // never in exponent form.
                penalty = (mcq?.perWrong ?: BigDecimal.ZERO).stripTrailingZeros().toPlainString()
                marks = (mcq?.marksPerQuestion ?: BigDecimal.ONE).stripTrailingZeros().toPlainString()
                // Minutes are computed from the items actually kept, not from the requested count.
                minutes = BookEngine.mcqMinutes(mcq, items.length())
            }
            ExamFormat.CQ -> {
                // Only the first unseen stem is taken, so a CQ exam holds at most one item, always
                // at index 0.
                val stem = cqSupply(derived, config.topics, only = only).firstOrNull()
                if (stem != null) {
                    // A null part makes the key refer to the whole stem.
                    val key = QKey(stem, null)
                    // If the stem is not shown in the student's books, any known occurrence of it
                    // is used instead.
                    val occ = cards.displayOccurrence(key, myBooks) ?: world.occurrencesOf(stem).firstOrNull()
                    if (occ != null) {
                        // Part labels are stored so that ending the attempt can report exactly
                        // which parts were shown.
                        items.put(JSONObject().put("key", key.freshKey).put("occurrenceId", occ.occurrenceId)
                            .put("parts", JSONArray(occ.parts.map { it.label })))
                    }
                }
                val cq = formatRule(ExamFormat.CQ)
                minutes = cq?.totalMinutes ?: 25
            }
            // WRITTEN adds no items, so it always ends in the abandoned path below.
            ExamFormat.WRITTEN -> {}
        }
        st.put("items", items)
        // One empty answer object is created per item; every later read and write uses the same
        // index into items and answers.
        st.put("answers", JSONArray().apply { repeat(items.length()) { put(JSONObject()) } })
            .put("penalty", penalty).put("marks", marks).put("minutes", minutes)
            .put("timer", config.timer).put("practiceOnly", false)
            .put("rulesVerified", r.verified)
        // A deadline exists only when the timer is on and minutes are positive; for example, 25
        // minutes gives endsAt = now + 25 × MINUTE_MS.
        val endsAt = if (config.timer && minutes > 0) now + minutes * StudyTime.MINUTE_MS else null
        if (endsAt != null) st.put("endsAt", endsAt)
        val events = mutableListOf<LearningEvent>()
        // An empty exam is stored as already submitted with reason "abandoned". It emits only an
        // end event with a null score and never a start event.
        if (items.length() == 0) {
            st.put("phase", "submitted")
            events += ExamEndEvent("exam-end:$examId", now, day, zone.id, examId, "abandoned", null)
            return ExamTransition(ExamState(st.toString()), ExamView.Submitted(examId, "abandoned"), events)
        }
        // The start event lists items in stored order. filtersJson is passed on only if it parses
        // as a JSON object.
        events += ExamStartV2(
            EventIdsV2.examStart(examId), now, day, zone.id, examId, format,
            blueprintId = st.optString("blueprintId").takeIf { it.isNotEmpty() },
            rulesRef = r.ref, filtersJson = config.filtersJson?.takeIf { runCatching { JSONObject(it) }.isSuccess },
            items = (0 until items.length()).map { i ->
                val item = items.getJSONObject(i); ExamItemV2(parseKey(item.getString("key")), item.getString("occurrenceId"))
            },
            penalty = penalty, minutes = minutes, timer = config.timer, practiceOnly = false,
        )
        return ExamTransition(ExamState(st.toString()), view(st), events)
    }

    /**
     * If the deadline passed while the exam was away and the phase is still active, the Timeout
     * goes through apply so submission happens on return. Otherwise the same state comes back with
     * no events.
     */
    override fun resume(state: ExamState): ExamTransition {
        val st = JSONObject(state.json)
        val end = if (st.has("endsAt")) st.getLong("endsAt") else null
        val phase = st.optString("phase")
        if (end != null && clock.now() >= end && (phase == "running" || phase == "cq-attempt")) {
            return apply(state, ExamInput.Timeout) // انتهى الوقت → يُسلَّم عند الاستئناف
        }
        return ExamTransition(state, view(st), emptyList())
    }

    /**
     * Each call works on a fresh parse of the incoming state, so the caller's ExamState is not
     * changed.
     */
    override fun apply(state: ExamState, input: ExamInput): ExamTransition {
        val st = JSONObject(state.json)
        val now = clock.now()
        val events = mutableListOf<LearningEvent>()

        val phase = st.optString("phase")

        // انتهاء الوقت يعلو على أيّ دخل.
        val endsAt = if (st.has("endsAt")) st.getLong("endsAt") else null
        // An expired deadline replaces whatever input arrived. Excluding Timeout from the guard
        // stops the recursive call from looping. In running, the Timeout submits with reason
        // "timeout"; in cq-attempt, it ends the attempt.
        if (endsAt != null && now >= endsAt && (phase == "running" || phase == "cq-attempt") &&
            input !is ExamInput.Timeout
        ) {
            return apply(state, ExamInput.Timeout)
        }

        val items = st.getJSONArray("items")
        val answers = st.getJSONArray("answers")
        val index = st.optInt("index", 0)

        // The phases submitted and any unknown phase ignore every input.
        when {
            phase == "running" -> when (input) {
                is ExamInput.Select -> if (index < items.length()) {
                    val item = items.getJSONObject(index)
                    // الاختيار يجب أن يكون خياراً حقيقياً للعنصر.
                    val opts = optionLabels(item)
                    // A label that is not among the occurrence's options is ignored silently.
                    if (input.optionId in opts) {
                        // تغيير الاختيار بعد التثبيت يُسقط الثقة القديمة.
                        if (answers.answerAt(index).optBoolean("answered") &&
                            answers.answerAt(index).optString("selected") != input.optionId
                        ) {
                            answers.answerAt(index).remove("answered")
                            answers.answerAt(index).remove("confidence")
                        }
                        answers.answerAt(index).put("selected", input.optionId)
                    }
                }
                is ExamInput.Answer -> if (index < items.length() &&
                    answers.answerAt(index).has("selected")
                ) {
                    answers.answerAt(index).put("confidence", input.confidence.code).put("answered", true)
                        .remove("skipped")
                    moveOn(st, index)
                }
                ExamInput.Skip -> if (index < items.length()) {
                    // Skipping removes the selection, so submit grades the item SKIPPED even if an
                    // option had been picked before.
                    answers.answerAt(index).put("skipped", true).remove("answered")
                    answers.answerAt(index).remove("selected")
                    moveOn(st, index)
                }
                is ExamInput.Flag -> if (index < items.length()) {
                    // Flagging does not move the cursor, but a flagged item counts as open in
                    // moveOn, even if it was answered.
                    answers.answerAt(index).put("flagged", input.on)
                }
                is ExamInput.Goto -> if (input.index in 0 until items.length()) {
                    st.put("index", input.index); st.remove("allSeen")
                }
                ExamInput.Submit -> submit(st, "submitted", events)
                ExamInput.Timeout -> submit(st, "timeout", events)
                else -> {}
            }
            phase == "cq-attempt" -> when (input) {
                // Any of these inputs ends the attempt. The view id comes from a name-based UUID
                // of "examId|cq", so handling the same exam again yields the same event id.
                // Removing endsAt keeps the deadline from firing during self-marking.
                ExamInput.CqAttemptDone, ExamInput.Timeout, is ExamInput.CqAttemptSubmit -> {
                    val item = items.getJSONObject(0)
                    val key = parseKey(item.getString("key"))
                    val viewId = EventIdsV2.shown("exam", UUID.nameUUIDFromBytes(
                        "${st.getString("examId")}|cq".toByteArray()).toString())
                    events += AnswerShownEvent(
                        viewId, now, StudyTime.dayKey(now, clock.zone()), clock.zone().id,
                        key, strings(item.optJSONArray("parts")), item.getString("occurrenceId"),
                        "exam", releaseOf(key),
                    )
                    st.put("phase", "cq-selfmark").put("attemptEndedAt", now).remove("endsAt")
                }
                else -> {}
            }
            phase == "cq-selfmark" -> when (input) {
                is ExamInput.CqPartMarks -> {
                    // Marks for a part the card does not have are ignored. Entered marks are
                    // clamped to 0..max; with max 3, an input of 5 becomes 3 and −1 becomes 0.
                    val part = markParts(st).firstOrNull { it.part == input.part }
                    if (part != null) {
                        val marks = st.optJSONObject("marks") ?: JSONObject().also { st.put("marks", it) }
                        marks.put(input.part, input.marks.coerceIn(0, part.max))
                    }
                }
                ExamInput.CqFinish -> cqFinish(st, events)
                else -> {}
            }
            else -> {} // المراحل الأخرى: لا حركة.
        }

        return ExamTransition(ExamState(st.toString()), view(st), events)
    }

    /**
     * getJSONObject throws if the slot is missing or not an object, which the parallel answers
     * array built in start avoids.
     */
    private fun JSONArray.answerAt(i: Int): JSONObject = getJSONObject(i)

    /** الانتقال للسؤال المفتوح التالي (دورياً) أو وضع allSeen عند اكتمال الكل. */
    private fun moveOn(st: JSONObject, from: Int) {
        val answers = st.getJSONArray("answers")
        // The search runs forward from the next item to the end, then wraps from 0 up to just
        // before the current item; the current item is never picked. Example: 5 items, from 3,
        // item 4 done and item 0 open gives next = 0. If nothing is open, the index stays and
        // allSeen is set.
        val next = ((from + 1) until st.getJSONArray("items").length())
            .firstOrNull { !isDone(answers, it) } ?: (0 until from).firstOrNull { !isDone(answers, it) }
        if (next != null) {
            st.put("index", next); st.remove("allSeen")
        } else st.put("allSeen", true)
    }

    /**
     * An item is done when it is answered or skipped and not flagged, so flagged items keep coming
     * back in moveOn.
     */
    private fun isDone(answers: JSONArray, i: Int): Boolean {
        val a = answers.getJSONObject(i)
        return (a.optBoolean("answered") || a.optBoolean("skipped")) && !a.optBoolean("flagged")
    }

    private fun strings(a: JSONArray?): List<String> =
        if (a == null) emptyList() else (0 until a.length()).map { a.getString(it) }

    /**
     * If the occurrence is unknown the list is empty, and every Select on that item is then
     * ignored.
     */
    private fun optionLabels(item: JSONObject): List<String> =
        world.occurrence(item.getString("occurrenceId"))?.options?.map { it.label }.orEmpty()

    /**
     * The release id is tried from the entry's paper, then from the paper of the stem's first
     * occurrence, then from the first paper in the world, and otherwise is an empty string.
     */
    private fun releaseOf(q: QKey): String =
        world.entry(q.freshKey)?.paper?.paper?.releaseId
            ?: world.occurrencesOf(q.canonicalQuestionId).firstOrNull()
                ?.let { world.paperOfOccurrence(it.occurrenceId)?.paper?.releaseId }
            ?: world.papers.firstOrNull()?.paper?.releaseId ?: ""

    /**
     * Every item is graded, including unanswered ones.
     */
    private fun submit(st: JSONObject, reason: String, events: MutableList<LearningEvent>) {
        val now = clock.now()
        val zone = clock.zone()
        val day = StudyTime.dayKey(now, zone)
        val examId = st.getString("examId")
        val items = st.getJSONArray("items")
        val answers = st.getJSONArray("answers")
        for (i in 0 until items.length()) {
            val item = items.getJSONObject(i)
            val ans = answers.getJSONObject(i)
            val key = parseKey(item.getString("key"))
            val entry = world.entry(key.freshKey)
            // An item whose occurrence cannot be found gets no stored outcome and no answer event;
            // scoreOf later grades it through its own fallback.
            val occ = world.occurrence(item.getString("occurrenceId")) ?: continue
            val selectedLabel = ans.optString("selected").takeIf { it.isNotEmpty() }
            val sel = selectedLabel?.let { lbl -> occ.options.firstOrNull { it.label == lbl } }
            val choice = sel?.let {
                // The response carries a hash of the chosen option's text lines, not just its
                // label.
                ChoiceResponse(it.label, KeyHash.optionHash(world.lines(it.lines)))
            }
            // الحكم على بصمة نص الخيار لا على ترقيمه.
            val outcome = when {
                choice == null -> Outcome.SKIPPED
                // When the entry is unknown its key hash is null and never equals a real hash, so
                // any choice is graded INCORRECT.
                choice.optionTextHash == entry?.entry?.keyOptionHash -> Outcome.CORRECT
                else -> Outcome.INCORRECT
            }
            ans.put("outcome", outcome.code)
            // The event id depends on exam, item index and key, so each item in an exam gets its
            // own id.
            val eventId = EventIdsV2.answer(null, examId, i, key)
            events += AnswerV2(
                eventId, now, day, zone.id, null,
                AnswerMode.EXAM, Phase.EXAM,
                key, occ.occurrenceId,
                entry?.entry?.keyOccurrenceId ?: occ.occurrenceId,
                "mcq",
                entry?.cell?.cellId,
                Grading.AUTO, choice, null,
                choice == null, outcome,
                false,
                if (choice != null && ans.optBoolean("answered"))
                    Confidence.of(ans.optString("confidence")) else null,
                false, emptyList(),
                entry?.entry?.keyHash ?: KeyHash.mcq(occ.keyLabel ?: "",
                    occ.options.map { world.lines(it.lines) }),
                entry?.paper?.index?.indexId ?: world.papers.first().index.indexId,
                releaseOf(key), null,
                entry?.entry?.groupKey, 0L,
                examId, null, st.optString("rulesRef"),
            )
        }
        // Removing endsAt stops resume and apply from firing another Timeout on a finished exam.
        st.put("phase", "submitted").put("reason", reason).remove("endsAt")
        // The score is computed after every outcome has been written, so scoreOf reads the stored
        // results.
        events += ExamEndEvent("exam-end:$examId", now, day, zone.id, examId, reason, scoreOf(st))
    }

    private fun cqFinish(st: JSONObject, events: MutableList<LearningEvent>) {
        val now = clock.now()
        val zone = clock.zone()
        val day = StudyTime.dayKey(now, zone)
        val examId = st.getString("examId")
        val item = st.getJSONArray("items").getJSONObject(0)
        val stem = parseKey(item.getString("key")).canonicalQuestionId
        val marks = st.optJSONObject("marks") ?: JSONObject()
        val occ = world.occurrence(item.getString("occurrenceId"))
        markParts(st).forEachIndexed { i, p ->
            val awarded = if (marks.has(p.part)) marks.getInt(p.part) else 0
            // The max is checked first. With max 3, an award of 3 is FULL, 0 is NONE and 2 is
            // PARTIAL; a part whose max is 0 with 0 awarded comes out FULL.
            val self = when (awarded) { p.max -> SelfMark.FULL; 0 -> SelfMark.NONE; else -> SelfMark.PARTIAL }
            events += CqSelfMarkV2(
                EventIdsV2.cqSelfMark(examId, p.part), now, day, zone.id,
                examId, stem, p.part, self, awarded, p.max,
            )
            // جواب لكل جزء، بتصحيح ذاتي من العلامة التي أدخلها الطالب.
            val qkey = QKey(stem, p.part)
            val entry = world.entry(qkey.freshKey)
            // Parts ক and খ share the "ka-kha" ring, গ maps to "ga", and every other label falls
            // into "gha".
            val ring = when (p.part) {
                "ক", "খ" -> "ka-kha"; "গ" -> "ga"; else -> "gha"
            }
            val entryPart = occ?.parts?.firstOrNull { it.label == p.part }
            // Self-graded answer: only FULL counts as CORRECT, and the partial flag is set exactly
            // when the mark was PARTIAL.
            events += AnswerV2(
                EventIdsV2.answer(null, examId, i, qkey), now,
                day, zone.id, null, AnswerMode.EXAM, Phase.EXAM,
                qkey, item.getString("occurrenceId"),
                entry?.entry?.keyOccurrenceId ?: item.getString("occurrenceId"),
                ring, entry?.cell?.cellId
                    ?: world.partCell(stem, p.part),
                Grading.SELF, null, self, false,
                if (self == SelfMark.FULL) Outcome.CORRECT else Outcome.INCORRECT,
                self == SelfMark.PARTIAL, null,
                false, emptyList(),
                entry?.entry?.keyHash
                    ?: runCatching {
                        // If building the written-answer hash throws, a fixed fallback string is
                        // used so the event can still be sent.
                        KeyHash.written(p.part, world.lines(entryPart?.answer.orEmpty()),
                            world.lines(entryPart?.solution.orEmpty()))
                    }.getOrElse { "kh1:${"0".repeat(64)}" },
                entry?.paper?.index?.indexId ?: world.papers.first().index.indexId,
                releaseOf(qkey), null, null, 0L,
                examId, null, st.optString("rulesRef"),
            )
        }
        // endsAt was already removed when the attempt ended, so only phase and reason change here.
        st.put("phase", "submitted").put("reason", "submitted")
        events += ExamEndEvent("exam-end:$examId", now, day, zone.id, examId, "submitted", scoreOf(st))
    }

    /** أجزاء الـCQ بعلاماتها المطبوعة للبطاقة النشطة (مع قيم افتراضية عند غيابها). */
    fun markParts(st: JSONObject): List<PrintedMarkPart> {
        // Returns empty when there is no item or its occurrence is unknown, so CQ scores and views
        // then show nothing.
        val item = st.getJSONArray("items").optJSONObject(0) ?: return emptyList()
        val occ = world.occurrence(item.getString("occurrenceId")) ?: return emptyList()
        val cq = formatRule(ExamFormat.CQ)
        val marksByPart = cq?.cqPartMarks ?: emptyMap()
        val marks = st.optJSONObject("marks") ?: JSONObject()
        // Each part's max is taken from the printed mark on the occurrence, then the rule's part
        // marks, then DEFAULT_PART_MARKS, and finally 1. Level names come from the first paper's
        // vocabulary, with PrintedCopy.LEVELS as the fallback.
        val levels = world.papers.firstOrNull()?.paper?.vocab?.cqLevelNames ?: emptyMap()
        // الجزء الذي لم تُدخَل علامته => null (لا 0).
        return occ.parts.map { part ->
            PrintedMarkPart(part.label, part.marks ?: marksByPart[part.label] ?: DEFAULT_PART_MARKS[part.label] ?: 1,
                if (marks.has(part.label)) marks.getInt(part.label) else null,
                levels[part.label] ?: PrintedCopy.LEVELS[part.label])
        }
    }

    /**
     * Score is read straight from the stored state and can be asked for in any phase.
     */
    override fun score(state: ExamState): ExamScore = scoreOf(JSONObject(state.json))

    fun scoreOf(st: JSONObject): ExamScore {
        // An unknown format code is scored as MCQ.
        val format = ExamFormat.of(st.getString("format")) ?: ExamFormat.MCQ
        if (format == ExamFormat.CQ) {
            // For CQ, a part counts as correct only when its entered mark equals max, and every
            // other part counts as wrong, including unentered ones. Example: maxes 1,2,3,4 with
            // marks 1,2,none,2 give 5 of 10, 2 correct and 2 wrong.
            val parts = markParts(st)
            val earned = parts.sumOf { it.marks ?: 0 }
            return ExamScore(format, earned.toDouble(), parts.sumOf { it.max }.toDouble(),
                parts.count { it.marks == it.max },
                parts.count { (it.marks ?: 0) < it.max },
                0, 0, 0, earned, false)
        }
        val items = st.getJSONArray("items")
        val answers = st.getJSONArray("answers")
        var correct = 0; var wrong = 0; var skipped = 0
        for (i in 0 until items.length()) {
            val a = answers.getJSONObject(i)
            // Before submit there is no stored outcome, so the grade is computed here the same way
            // submit does it, which lets a running exam be scored.
            val outcome = Outcome.of(a.optString("outcome")) ?: run {
                // جواب بلا outcome بعد: نحكم بالمفتاح.
                val key = parseKey(items.getJSONObject(i).getString("key"))
                val occ = world.occurrence(items.getJSONObject(i).getString("occurrenceId"))
                val sel = a.optString("selected").takeIf { it.isNotEmpty() }
                    ?.let { lbl -> occ?.options?.firstOrNull { it.label == lbl } }
                when {
                    sel == null -> Outcome.SKIPPED
                    KeyHash.optionHash(world.lines(sel.lines)) ==
                        world.entry(key.freshKey)?.entry?.keyOptionHash -> Outcome.CORRECT
                    else -> Outcome.INCORRECT
                }
            }
            when (outcome) { Outcome.CORRECT -> correct++; Outcome.INCORRECT -> wrong++; else -> skipped++ }
        }
        // الدرجة = الصحيح × علامة السؤال − الخطأ × الخصم، والمقادير من القاعدة المحفوظة في الحالة.
        val penalty = st.optString("penalty", "0").toBigDecimalOrNull() ?: BigDecimal.ZERO
        // A missing, unparsable or non-positive per-question mark falls back to 1, and an
        // unparsable penalty falls back to 0.
        val perRight = st.optString("marks", "1").toBigDecimalOrNull()?.takeIf { it.signum() > 0 } ?: BigDecimal.ONE
        // Example: 50 items with marks 1 and penalty 0.25, 30 correct and 8 wrong, gives raw 30 −
        // 2 = 28 out of 50. With enough wrong answers, raw can go below zero.
        val raw = (perRight.multiply(BigDecimal(correct))
            .subtract(penalty.multiply(BigDecimal(wrong)))).toDouble()
        val max = perRight.multiply(BigDecimal(items.length())).toDouble()
        return ExamScore(format, raw, max, correct, wrong, skipped, 0, 0, null, false)
    }

    // ---- العرض ----

    fun view(st: JSONObject): ExamView {
        val examId = st.getString("examId")
        val items = st.getJSONArray("items")
        val answers = st.getJSONArray("answers")
        val endsAt = if (st.has("endsAt")) st.getLong("endsAt") else null
        // The header counts confirmed answers only; selections or skips alone are not included.
        val answered = (0 until answers.length()).count { answers.getJSONObject(it).optBoolean("answered") }
        val header = ExamHeader(examId, st.optInt("index"), items.length(), endsAt, answered, ReviewTag.Reviewed)
        val phase = st.optString("phase")

        return when (phase) {
            "running" -> {
                val i = st.optInt("index")
                // The running view reads the item at the stored index, which Goto and moveOn keep
                // inside the items range.
                val item = items.getJSONObject(i)
                val answer = answers.getJSONObject(i)
                val key = parseKey(item.getString("key"))
                // The selected label, if any, is passed to the card as its only option state so
                // the pick is drawn on it.
                val editable = answer.optString("selected").takeIf { it.isNotEmpty() }
                    ?.let { mapOf(it to "selected") }.orEmpty()
                val tree = cards.card(key, myBooks, profile.bilingual, profile.reduceMotion,
                    CardState(kind = "mcq", optionStates = editable, mock = true))
                val opts = optionLabels(item)
                ExamView.Running(
                    header = header, cardJson = tree,
                    input = InputUi.Choice(
                        optionIds = opts,
                        selected = answer.optString("selected").takeIf { it.isNotEmpty() },
                    ),
                    tiles = (0 until items.length()).map { idx ->
                        val b = answers.getJSONObject(idx)
                        // Each navigation tile shows whether its item was answered or flagged.
                        NavTile(idx, b.optBoolean("answered"), b.optBoolean("flagged"))
                    },
                    allSeen = st.optBoolean("allSeen"),
                )
            }
            "cq-attempt" -> {
                val item = items.getJSONObject(0)
                val key = parseKey(item.getString("key"))
                val tree = cards.card(key, myBooks, profile.bilingual, profile.reduceMotion,
                    CardState(kind = "cq-part", mock = true))
                // The attempt view shows the card in cq-part mode and passes an empty parts list.
                ExamView.CqAttempt(header, tree, practiceOnly = false, parts = emptyList())
            }
            "cq-selfmark" -> {
                val item = items.getJSONObject(0)
                val key = parseKey(item.getString("key"))
                val parts = markParts(st)
                // In self-marking, every part is revealed so its answer can be compared with the
                // marks being entered.
                val tree = cards.card(key, myBooks, profile.bilingual, profile.reduceMotion,
                    CardState(kind = "cq-part", revealed = true, revealedParts = parts.map { it.part },
                        mock = true))
                ExamView.CqPrintedMark(header, tree, parts,
                    total = parts.sumOf { it.marks ?: 0 }, max = parts.sumOf { it.max })
            }
            else -> ExamView.Submitted(examId, st.optString("reason", "submitted"))
        }
    }

    /** ترتيب مزجٍ حتميّ بحسب examId: أعضاء المجموعة الواحدة يصيرون متجاورين عند موضع أول عضو منهم. */
    private fun mockOrder(
        examId: String,
        keys: List<String>,
    ): List<String> {
        // Keys are sorted by FNV-1a 32-bit hash of "examId|key", so the same exam id always gives
        // the same order. On first meeting a grouped key, its whole group is appended in input
        // order, and the membership check skips members already placed. Example: keys A, B, C with
        // B and C grouped and hash order C, A, B give B, C, A.
        val groups = keys.associateWith { key -> world.entry(key)?.entry?.groupKey }
        val shuffled = keys.sortedBy { Fnv1a.hash32("$examId|$it") }
        val out = ArrayList<String>(keys.size)
        for (key in shuffled) {
            if (key in out) {
                continue
            }
            val group = groups[key]
            if (group == null) {
                out += key
            } else {
                out += keys.filter { groups[it] == group }
            }
        }
        return out
    }

    companion object {
        /**
         * Fallback maxes used when neither the printed card nor the rules give a part's marks;
         * together they total 10.
         */
        val DEFAULT_PART_MARKS = mapOf("ক" to 1, "খ" to 2, "গ" to 3, "ঘ" to 4)

        /** تسمية القواعد، مع وسم قواعد التدريب حين rulesVerified=false. */
        fun rulesLabel(r: ExamRules, label: String): String =
            "নি\u09dfম: $label" + if (!r.verified) " · অনুশীলনের নি\u09dfম" else ""
    }
}
