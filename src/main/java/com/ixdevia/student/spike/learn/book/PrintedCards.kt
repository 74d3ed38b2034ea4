package com.ixdevia.student.spike.learn.book

import com.ixdevia.student.spike.learn.bookdata.AiAnswer
import com.ixdevia.student.spike.learn.bookdata.AiAnswerPart
import com.ixdevia.student.spike.learn.bookdata.Line
import com.ixdevia.student.spike.learn.bookdata.LineRef
import com.ixdevia.student.spike.learn.bookdata.MyBook
import com.ixdevia.student.spike.learn.bookdata.Occurrence
import com.ixdevia.student.spike.learn.bookdata.Run
import com.ixdevia.student.spike.learn.bookdata.Source
import com.ixdevia.student.spike.learn.index.KeyHash
import com.ixdevia.student.spike.learn.index.PoolEntry
import com.ixdevia.student.spike.learn.index.PoolRole
import com.ixdevia.student.spike.learn.index.QKey
import com.ixdevia.student.spike.learn.qbank.QueryItem
import com.ixdevia.student.spike.learn.text.bnDigits

import kotlin.comparisons.compareBy

import org.json.JSONArray
import org.json.JSONObject

class PrintedCards(private val world: BookWorld) {
    fun runJson(r: Run): JSONObject = when (r) {
        is Run.Text -> JSONObject().put("type", "text").put("text", r.text)
            .also { j ->
                if (r.bold) j.put("b", true); if (r.italic) j.put("i", true)
                if (r.underline) j.put("u", true)
            }
        is Run.Math -> JSONObject().put("type", "math").put("latex", r.latex)
            .also { j -> if (r.display) j.put("display", true) }
        Run.Break -> JSONObject().put("type", "break")
    }

    fun lineJson(l: Line): JSONObject =
        JSONObject().put("ref", l.ref.value).put("unit", l.unit)
            .put("runs", JSONArray().also { a -> l.runs.forEach { a.put(runJson(it)) } })

    fun linesJson(refs: List<LineRef>): JSONArray {
        val a = JSONArray()
        for (l in world.lines(refs)) a.put(lineJson(l))
        return a
    }

    /** the occurrence to DISPLAY for a question: the pinned one when it resolves;
     *  otherwise the first fully cross-book-displayable occurrence in one of the
     *  student's own books, else the first such occurrence in display order. */
    fun displayOccurrence(q: QKey, myBooks: List<MyBook>): Occurrence? {
        // The pinned display occurrence wins only when it resolves to a loaded occurrence.
        world.entry(q.freshKey)?.entry?.let { e ->
            world.display(e, myBooks)?.let { r -> world.occurrence(r.occurrenceId)?.let { return it } }
        }
        val all = world.occurrencesOf(q.canonicalQuestionId)
            .filter { world.book(it.bookId)?.rights?.crossBookDisplay == "full" }
        return all.firstOrNull { o ->
            myBooks.any { it.bookId == o.bookId && (it.editionId == null || it.editionId == o.chapter.editionId) }
        } ?: all.sortedWith(displayOrder()).firstOrNull()
    }

    /** the canonical display order: current editions first, then NCTB books, then
     *  book rank, book id and occurrence id. */
    fun displayOrder(): Comparator<Occurrence> = compareBy(
        { o -> val ed = world.book(o.bookId)?.editions?.firstOrNull { it.editionId == o.chapter.editionId }
            // An edition that is not found sorts as current. A missing book sorts as non-NCTB with
            // the lowest rank.
            if (ed != null && !ed.current) 1 else 0 },
        { o -> if (world.book(o.bookId)?.role == "nctb") 0 else 1 },
        { o -> world.book(o.bookId)?.rank ?: Int.MAX_VALUE },
        { it.bookId },
        { it.occurrenceId })

    /** the printed page label of the first line, in Bengali digits; '' when there is none. */
    fun pageOf(refs: List<LineRef>): String =
        refs.firstOrNull()?.let { bnDigits(world.printedLabel(it.pageId)) }.orEmpty()

    fun source(o: Occurrence): JSONObject {
        // the page of the stem, or of the stimulus when the stem is empty
        val page = pageOf(o.stem.ifEmpty { o.stimulus })
        return JSONObject().put("book", world.bookTitle(o.bookId)).put("page", page)
            .put("number", questionNumber(o.number) ?: JSONObject.NULL)
    }

    /** the printed question number without trailing punctuation, in Bengali digits;
     *  null when there is none. */
    fun questionNumber(number: String?): String? {
        // Trailing dots, parentheses, dandas and spaces are removed: " 12) " becomes 12 in Bengali
        // digits. Nothing left gives null.
        val s = number?.trim()?.trimEnd('.', ')', '।', ' ') ?: return null
        if (s.isEmpty()) return null
        return bnDigits(s)
    }

    /** the letter of o's option whose text hashes to keyHash — null when no option
     *  matches or its lines cannot all be loaded. without a hash, o's own key label. */
    fun keyLabelOn(o: Occurrence, e: PoolEntry?, keyHash: String? = e?.keyOptionHash): String? {
        if (keyHash == null) return o.keyLabel
        for (opt in o.options) {
            val lines = world.lines(opt.lines)
            // The size check rejects an option with any unloaded line, and an option with no lines
            // never matches.
            if (lines.size == opt.lines.size && lines.isNotEmpty()
                && KeyHash.optionHash(lines) == keyHash) return opt.label
        }
        return null
    }

    /** an occurrence's OWN answer evidence for a key (or one part of it), falling back
     *  to the pin's key occurrence, then to any other keyed occurrence of the
     *  question. returns (line refs, source occurrence, fromKeyBook). o itself is
     *  excluded from the fallback. */
    fun answerFor(q: QKey, o: Occurrence, e: PoolEntry?): Triple<List<LineRef>, Occurrence, Boolean>? {
        fun of(occ: Occurrence): List<LineRef> =
            if (occ.kind == "mcq") listOfNotNull(occ.keyLine)
            else world.answerRefs(occ, q.part)
        // An mcq's own key line counts only when it also has a key label; otherwise the answer
        // comes from another occurrence.
        of(o).let { if (it.isNotEmpty() && (o.kind != "mcq" || o.keyLabel != null)) return Triple(it, o, false) }
        // Once the pin's key occurrence is found (and is not o), it is the only fallback tried:
        // when it has no evidence the result is null. Other occurrences are searched only when
        // there is no such key occurrence.
        val fallback = e?.let { world.keyOccurrence(it) }?.takeIf { it.occurrenceId != o.occurrenceId }
            ?: world.occurrencesOf(q.canonicalQuestionId).firstOrNull { occ ->
                occ.occurrenceId != o.occurrenceId && if (occ.kind == "mcq") occ.keyLine != null
                else world.answerRefs(occ, q.part).isNotEmpty() } ?: return null
        val a = of(fallback)
        return if (a.isNotEmpty()) Triple(a, fallback, true) else null
    }

    /** a solution walks its own evidence ladder: own evidence, else the pin's key
     *  occurrence's evidence, else nothing (never a stranger's). */
    fun solutionFor(q: QKey, o: Occurrence, e: PoolEntry?): List<LineRef> {
        val own = if (q.part != null) o.parts.firstOrNull { it.label == q.part }?.solution ?: emptyList() else o.solution
        if (own.isNotEmpty()) return own
        val keyOcc = e?.let { world.keyOccurrence(it) } ?: return emptyList()
        return if (q.part != null) keyOcc.parts.firstOrNull { it.label == q.part }?.solution ?: emptyList()
        else keyOcc.solution
    }

    /** the card's badges: AI-made question, unreviewed, conflicting answers and,
     *  on request, fields inferred from the book profile. */
    fun badges(q: QKey, o: Occurrence?, unreviewed: Boolean, profile: Boolean = false): JSONArray {
        val names = mutableListOf<String>()
        // Any occurrence of the question from ai-practice sets the badge, not only the displayed
        // one.
        if (world.occurrencesOf(q.canonicalQuestionId).any { it.originId == "ai-practice" })
            names.add("AI-এর প্রশ্ন")
        if (unreviewed) names.add("যাচাই বাকি")
        if (world.agreement(q.canonicalQuestionId) == "conflict") names.add("উত্তরে অমিল")
        if (profile && o != null) {
            val profileInferred = o.sources.any { s -> s.fieldBasis.values.any { it == "profile" } }
            if (profileInferred) names.add("(বই থেকে অনুমিত)")
        }
        return JSONArray(names)
    }

    fun offPoolKeyHash(q: QKey): String? {
        // Ungradable exclusions are checked before the agreement, so they never reach the AI
        // fallback.
        if (world.excludedReason(q) in UNGRADABLE) return null
        val ag = world.agreement(q.canonicalQuestionId)
        // a conflict stays manual: no key, the student decides
        if (ag == "conflict") return null
        // no printed agreement: the AI's pick grades
        if (ag == "none") return aiKeyHash(q)
        // fail closed for any other agreement value than agree/single
        if (ag != null && ag != "agree" && ag != "single") return null
        // grade by the option TEXT hash of the first displayable keyed occurrence,
        // not by its letter, which may differ between books
        val key = world.occurrencesOf(q.canonicalQuestionId).filter { o ->
            o.kind == "mcq" && o.keyLabel != null
                && world.book(o.bookId)?.rights?.crossBookDisplay == "full"
                && world.answerKeysPassed(o)
        }.sortedWith(displayOrder()).firstOrNull()
            ?: return if (!hasPrintedAnswer(q)) aiKeyHash(q) else null
        val opt = key.options.firstOrNull { it.label == key.keyLabel } ?: return null
        val lines = world.lines(opt.lines)
        // Every option line must load. A partial set would hash different text and grade against
        // the wrong key.
        return if (lines.isNotEmpty() && lines.size == opt.lines.size) KeyHash.optionHash(lines) else null
    }

    /** the AI's mcq pick as a key hash — only on an occurrence whose book displays
     *  fully across books. */
    private fun aiKeyHash(q: QKey): String? {
        val ai = aiFor(q)?.takeIf { it.first.kind == "mcq" } ?: return null
        if (world.book(ai.first.bookId)?.rights?.crossBookDisplay != "full") return null
        val opt = ai.first.options.firstOrNull { it.label == ai.second.label } ?: return null
        val lines = world.lines(opt.lines)
        return if (lines.isNotEmpty() && lines.size == opt.lines.size) KeyHash.optionHash(lines) else null
    }

    /** the AI answer for q: walking occurrences in display order, the first AI answer
     *  that fits — an mcq label among the occurrence's options, the requested part,
     *  or, without a part, any text or part at all. */
    fun aiFor(q: QKey): Pair<Occurrence, AiAnswer>? =
        world.occurrencesOf(q.canonicalQuestionId).sortedWith(displayOrder()).firstNotNullOfOrNull { o ->
            world.aiAnswer(o.occurrenceId)?.takeIf { a ->
            if (o.kind == "mcq") a.label != null && o.options.any { it.label == a.label }
            else q.part?.let { p -> a.parts.any { it.label == p } } ?: (a.text.isNotEmpty() || a.parts.isNotEmpty()) }?.let { o to it }
        }

    fun hasAnswer(q: QKey): Boolean = hasPrintedAnswer(q) || aiFor(q) != null

    /** under agreement:conflict, every printed book's own key, one row per book:
     *  book name · page · that book's key. null when the question is not in conflict. */
    fun conflictRows(q: QKey): JSONObject? {
        // The agreement is read from the first paper whose bank has this canonical question.
        val cq = world.papers.firstNotNullOfOrNull { it.paper.bank.canonical[q.canonicalQuestionId] }
        if (cq?.agreement != "conflict") return null
        val rows = JSONArray()
        for (o in world.occurrencesOf(q.canonicalQuestionId).sortedWith(displayOrder())) {
            // Occurrences without a key label get no row.
            val key = o.keyLabel ?: continue
            rows.put(JSONObject().put("book", world.bookTitle(o.bookId))
                .put("page", pageOf(listOfNotNull(o.keyLine))).put("label", key))
        }
        return JSONObject().put("rows", rows)
    }

    /** true when the question has occurrences and every one is a worked example. */
    fun workedExample(q: QKey): Boolean {
        val occ = world.occurrencesOf(q.canonicalQuestionId)
        return occ.isNotEmpty() && occ.all { it.workedExample }
    }

    /** the reveal button is labelled by what is behind it. */
    private fun revealLabel(q: QKey): String =
        if (workedExample(q)) "সমাধান দেখো" else "উত্তর দেখো"

    fun hasPrintedAnswer(q: QKey): Boolean =
        world.occurrencesOf(q.canonicalQuestionId).any { o ->
            if (o.kind == "mcq") o.keyLine != null || o.keyLabel != null
            else world.answerRefs(o, q.part).isNotEmpty() }

    fun card(q: QKey, myBooks: List<MyBook>, bilingual: Boolean, reduceMotion: Boolean, state: CardState = CardState()): String {
        val entry = world.entry(q.freshKey)?.entry
        val o = displayOccurrence(q, myBooks)
        val j = JSONObject().put("mode", "printed").put("v", 1)
            .put("bilingual", bilingual).put("reduceMotion", reduceMotion).put("freshKey", q.freshKey)
        // Nothing is displayable, so every content field is still present, as null or empty,
        // keeping the card's shape.
        if (o == null) {
            // nothing displayable: a reference to the book and page instead of the text.
            // the kind comes from the state, defaulting to mcq
            val any = world.occurrencesOf(q.canonicalQuestionId).sortedWith(displayOrder()).firstOrNull()
            // The kind defaults to mcq when the state gives none.
            j.put("kind", state.kind ?: "mcq")
                .put("source", any?.let { source(it) } ?: JSONObject.NULL)
                .put("badges", badges(q, any, state.unreviewed))
                .put("stimulus", JSONObject.NULL).put("stem", JSONArray())
                .put("options", JSONObject.NULL).put("parts", JSONObject.NULL)
                .put("answer", JSONObject.NULL).put("solution", JSONObject.NULL)
                .put("panels", JSONArray()).put("conflict", JSONObject.NULL)
                .put("reference", JSONObject()
                    .put("text", PrintedCopy.reference(any?.let { world.bookTitle(it.bookId) } ?: "",
                        any?.let { pageOf(it.stem) } ?: "")))
                .put("actions", JSONArray(listOf("source", "report")))
            return j.toString()
        }
        // The state's kind wins. Then mcq, then the pool's example role, then cq, else written.
        val kind = state.kind ?: when {
            o.kind == "mcq" -> "mcq"; entry?.role == PoolRole.EXAMPLE -> "example"
            o.kind == "cq" -> "cq-part" ; else -> "written" }
        j.put("kind", kind).put("source", source(o))
        // unreviewed when the state or the live pool entry says so
        val unreviewed = state.unreviewed || (entry?.unreviewed == true)
        j.put("badges", badges(q, o, unreviewed))
        // an mcq keyed only by the AI says so
        if (o.kind == "mcq" && !hasPrintedAnswer(q) && aiFor(q) != null) j.put("keyBy", "ai")
        // a shared stimulus lives on the question group; the occurrence's own wins
        val stimulus = o.groupId?.let { gid ->
            world.papers.asSequence().mapNotNull { it.paper.bank.groups[gid] }.firstOrNull()?.stimulus }
            ?: emptyList()
        // The occurrence's own stimulus wins over the group's. When both are empty it is null.
        j.put("stimulus", o.stimulus.ifEmpty { stimulus }.takeIf { it.isNotEmpty() }?.let { linesJson(it) } ?: JSONObject.NULL)
        if (o.kind == "cq" && q.part != null) kind == "boss"
        j.put("stem", linesJson(o.stem))
        if (o.kind == "mcq") {
            val opts = JSONArray(); for (opt in o.options) opts.put(JSONObject().put("label", opt.label)
                .put("lines", linesJson(opt.lines)).put("state", state.optionStates[opt.label] ?: "idle"))
            j.put("options", opts)
        } else j.put("options", JSONObject.NULL)
        if (o.parts.isNotEmpty()) {
            // part levels from the paper's vocabulary; the built-in names are the fallback
            val level = world.papers.firstOrNull()?.paper?.vocab?.cqLevelNames ?: emptyMap()
            val arr = JSONArray(); for (p in o.parts) {
                // Done comes first. A current part from the state locks every other part. Without
                // one, a part key locks all but its own part.
                val pstate = when {
                    p.label in state.doneParts -> "done"
                    state.currentPart != null -> if (p.label == state.currentPart) "current" else "locked"
                    q.part != null && p.label != q.part -> "locked"   // a part key shows only its own part
                    else -> "current" }
                arr.put(JSONObject().put("label", p.label).put("level", level[p.label] ?: PrintedCopy.LEVELS[p.label] ?: JSONObject.NULL)
                    .put("marks", p.marks ?: JSONObject.NULL).put("lines", linesJson(p.lines)).put("state", pstate)) }
            j.put("parts", arr)
        } else j.put("parts", JSONObject.NULL)
        // a mock hides the answer and the solution until the student reveals them
        val mockHidden = state.mock && !state.revealed
        j.put("answer", if (mockHidden) JSONObject.NULL else answerJson(q, o, entry, state))
        // the solution is shown line by line, up to state.solutionShown lines
        val sol = solutionFor(q, o, entry)
        // A negative solutionShown hides the solution. The count is clamped to the line count: 5
        // with 3 lines shows 3 with shown 3, and 0 gives an empty list that can still be advanced.
        j.put("solution", if (!mockHidden && state.solutionShown >= 0 && sol.isNotEmpty())
            JSONObject().put("lines", linesJson(sol.take(state.solutionShown.coerceAtMost(sol.size))))
                .put("shown", state.solutionShown.coerceAtMost(sol.size))
                .put("nextLabel", "পরের লাইন")
        else JSONObject.NULL)
        // the state's panels, one tone each
        val panels = JSONArray(state.panels.map { p ->
            JSONObject().put("tone", p.tone).put("title", p.title)
                .put("body", JSONArray().also { a -> p.body?.let { a.put(JSONObject().put("type", "text").put("text", it)) } })
                .also { j -> if (p.verdict) j.put("verdict", true) } })
        j.put("panels", panels)
        // every printed book's own key for a conflicting question, once revealed
        j.put("conflict", if (state.revealed) (conflictRows(q) ?: JSONObject.NULL) else JSONObject.NULL)
        j.put("reference", JSONObject.NULL)
        // A mock offers no source action.
        j.put("actions", JSONArray(if (state.mock) listOf("report") else listOf("source", "report")))
        return j.toString()
    }

    private fun answerJson(q: QKey, o: Occurrence, e: PoolEntry?, state: CardState): Any {
        // nothing printed to reveal: offer the AI's answer, clearly labelled as AI;
        // without one either, say that the book prints no answer
        if (!hasPrintedAnswer(q)) return aiFor(q)?.let { aiAnswerJson(q, o, e, state, it) }
            ?: JSONObject().put("collapsed", false).put("none", true)
                .put("noneLabel", "বইয়ে উত্তর ছাপা নেই").put("lines", JSONArray())
        val j = JSONObject().put("collapsed", !state.revealed).put("revealLabel", revealLabel(q))
        // Collapsed, no key or lines are sent, so nothing is revealed early.
        if (!state.revealed) return j.put("keyLabel", JSONObject.NULL).put("lines", JSONArray())
        val own = answerFor(q, o, e)
        // The letter is matched by option text on this occurrence when the entry has a key hash.
        // It is null when no option matches.
        j.put("keyLabel", (if (o.kind == "mcq") keyLabelOn(o, e) else null) ?: JSONObject.NULL)
            .put("lines", linesJson(when {
                // For a creative question the revealed parts' answers are joined in the order
                // given. Parts without evidence add nothing.
                state.revealedParts != null && o.kind == "cq" -> state.revealedParts.flatMap { p ->
                    answerFor(QKey(q.canonicalQuestionId, p), o, e)?.first ?: emptyList() }
                else -> own?.first ?: emptyList() }))
        if (own != null) j.put("source", JSONObject().put("book", world.bookTitle(own.second.bookId))
            .put("page", pageOf(own.first)).put("fromKeyBook", own.third))
        // with more than one part, each part's answer also comes separately with its
        // own label and source: the revealed parts, else every part of a whole question
        val parts = when {
            o.kind != "cq" -> emptyList()
            state.revealedParts != null -> state.revealedParts
            q.part == null -> o.parts.map { it.label }
            else -> emptyList() }
        // One part alone is already in lines, so separate plates appear only for two or more.
        if (parts.size > 1) {
            val arr = JSONArray()
            for (p in parts) {
                val part = answerFor(QKey(q.canonicalQuestionId, p), o, e) ?: continue
                arr.put(JSONObject().put("label", p).put("lines", linesJson(part.first))
                    .put("source", JSONObject().put("book", world.bookTitle(part.second.bookId))
                        .put("page", pageOf(part.first)).put("fromKeyBook", part.third)))
            }
            j.put("parts", arr)
        }
        return j
    }

    /** the AI answer panel, clearly AI-labelled. keyLabel only for an mcq: the AI's
     *  own letter on its own occurrence, else the letter matched by key hash. */
    private fun aiAnswerJson(q: QKey, o: Occurrence, e: PoolEntry?, state: CardState,
        ai: Pair<Occurrence, AiAnswer>): JSONObject {
        val j = JSONObject().put("collapsed", !state.revealed).put("revealLabel", revealLabel(q))
        if (!state.revealed) return j.put("keyLabel", JSONObject.NULL).put("lines", JSONArray())
        val (ao, a) = ai
        j.put("ai", true).put("title", "AI-এর উত্তর")
            .put("note", if (a.check == "decided")
                "বইয়ে ছাপা নেই · যাচাই করে বেছে নেওয়া" else "বইয়ে ছাপা নেই · দুটি AI-এর উত্তর মিলেছে")
        // on another occurrence the letter is found through the option text hash,
        // never a bare label
        val keyLabel = when {
            o.kind != "mcq" -> null
            // On its own occurrence the AI's letter is used directly.
            ao.occurrenceId == o.occurrenceId -> a.label
            else -> keyLabelOn(o, e, e?.keyOptionHash ?: offPoolKeyHash(q)) }
        j.put("keyLabel", keyLabel ?: JSONObject.NULL)
        val lines = JSONArray()
        // the revealed parts, else every AI part of a whole creative question
        val showParts = state.revealedParts
            ?: if (o.kind == "cq" && q.part == null) a.parts.map { it.label } else null
        if (showParts != null) {
            // one labelled line per part; the per-part plates only with more than one
            val plates = JSONArray()
            for (p in showParts) {
                val part = a.parts.firstOrNull { it.label == p } ?: continue
                // The part line's id joins the answer id and the part label. aiLine prefixes it
                // with "ai:".
                val ln = aiLine(a.answerId + "-" + p, listOf(Run.Text("($p) ", true, false, false)) + aiPartRuns(part))
                lines.put(ln)
                plates.put(JSONObject().put("label", p).put("lines", JSONArray().put(ln)))
            }
            // A single part is already in lines, so plates come only with two or more.
            if (plates.length() > 1) j.put("parts", plates)
        } else if (q.part != null) {
            a.parts.firstOrNull { it.label == q.part }?.let { p ->
                lines.put(aiLine(a.answerId + "-" + p.label, aiPartRuns(p)))
            }
        } else {
            // the answer's own text, then every part
            if (a.text.isNotEmpty()) lines.put(aiLine(a.answerId, a.text))
            for (p in a.parts) lines.put(aiLine(a.answerId + "-" + p.label, aiPartRuns(p)))
        }
        j.put("lines", lines)
        // the AI's doubts, if any
        if (a.doubt.isNotEmpty()) j.put("doubt", JSONObject().put("title", "খেয়াল করো")
            .put("runs", JSONArray().also { arr -> a.doubt.forEach { arr.put(runJson(it)) } }))
        return j
    }

    private fun aiLine(id: String, runs: List<Run>): JSONObject =
        JSONObject().put("ref", "ai:$id").put("unit", "ai")
            .put("runs", JSONArray().also { a -> runs.forEach { a.put(runJson(it)) } })

    /** a part's text, with its final result appended after a break under a bold label. */
    private fun aiPartRuns(p: AiAnswerPart): List<Run> =
        if (p.final.isEmpty()) p.text
        else p.text + Run.Break + Run.Text("ফল: ", true, false, false) + p.final

    /** the printed question list. */
    fun list(items: List<QueryItem>, bilingual: Boolean, reduceMotion: Boolean, myBooks: List<MyBook> = emptyList(),
        revealed: Set<String> = emptySet()): String {
        val arr = JSONArray()
        for (item in items) {
            val q = item.q
            // the item's own display occurrence; without one (and without a reference
            // row) the best displayable occurrence
            val o = item.display?.occurrenceId?.let { world.occurrence(it) }
                ?: if (item.reference == null) displayOccurrence(q, myBooks) else null
            val j = JSONObject().put("freshKey", q.freshKey)
            if (o == null) {
                val any = world.occurrencesOf(q.canonicalQuestionId).sortedWith(displayOrder()).firstOrNull()
                j.put("source", any?.let { source(it) } ?: JSONObject.NULL)
                    .put("badges", badges(q, any, item.flags.contains("unreviewed"), profile = true))
                    .put("stem", JSONArray()).put("answer", JSONObject.NULL)
                // The item's own reference wins over the first occurrence in display order, for
                // both book and page.
                j.put("reference", JSONObject().put("text",
                    PrintedCopy.reference(item.reference?.let { world.bookTitle(it.bookId) }
                            ?: any?.let { world.bookTitle(it.bookId) } ?: "",
                        item.reference?.printedLabel?.let { bnDigits(it) }
                            ?: any?.let { pageOf(it.stem) } ?: "")))
            } else {
                j.put("source", source(o))
                val mybooksBadges = badges(q, o, item.flags.contains("unreviewed"), profile = true)
                // how often the question was asked within the current filter
                item.timesAskedInFilter?.takeIf { it > 0 }?.let { n ->
                    mybooksBadges.put(PrintedCopy.timesAsked(n)) }
                j.put("badges", mybooksBadges).put("stem", linesJson(o.stem)).put("reference", JSONObject.NULL)
                if (o.stimulus.isNotEmpty()) j.put("stimulus", linesJson(o.stimulus))
                if (o.kind == "mcq") j.put("options", JSONArray().also { opts ->
                    for (opt in o.options) opts.put(JSONObject().put("label", opt.label)
                        .put("lines", linesJson(opt.lines)).put("state", "idle")) })
                // a part key shows only its own part
                if (o.parts.isNotEmpty() && (q.part == null || o.kind == "cq"))
                    j.put("parts", JSONArray().also { arr ->
                        for (p in o.parts.filter { q.part == null || it.label == q.part })
                            arr.put(JSONObject().put("label", p.label).put("level", PrintedCopy.LEVELS[p.label] ?: JSONObject.NULL)
                                .put("marks", p.marks ?: JSONObject.NULL).put("lines", linesJson(p.lines)).put("state", "current")) })
                // once a row is revealed, a conflicting question shows every printed
                // book's own key instead of one answer
                val conflict = if (q.freshKey in revealed) conflictRows(q) else null
                // No answer at all comes first. A conflict then replaces the answer with the
                // conflict rows. A revealed row gets the full answer.
                j.put("answer", when {
                    !hasAnswer(q) -> JSONObject().put("collapsed", false)
                        .put("none", true).put("noneLabel", "বইয়ে উত্তর ছাপা নেই").put("lines", JSONArray())
                    conflict != null -> JSONObject.NULL
                    q.freshKey in revealed -> answerJson(q, o, world.entry(q.freshKey)?.entry,
                        CardState(revealed = true))
                    else -> JSONObject().put("collapsed", true).put("revealLabel", revealLabel(q))
                        .put("keyLabel", JSONObject.NULL).put("lines", JSONArray())
                })
                if (conflict != null) j.put("conflict", conflict)
            }
            // source row: the occurrence's own exam stamps, then the books it is in
            val occForSrc = o ?: world.occurrencesOf(q.canonicalQuestionId).firstOrNull()
            // Without a display occurrence, the stamps come from the first occurrence in stored
            // order, not display order.
            val stamps = occForSrc?.sources?.map { sourceLabel(it, occForSrc) } ?: emptyList()
            // An AI-made practice question has no exam stamps, so a fixed label replaces the row.
            j.put("sourceRow", if (occForSrc?.originId == "ai-practice") "বইয়ের কোন পাতা থেকে" else
                (stamps.distinct() + PrintedCopy.inBooks(item.books)).joinToString(" · "))
            arr.put(j)
        }
        return JSONObject().put("mode", "printed-list").put("v", 1)
            .put("bilingual", bilingual).put("reduceMotion", reduceMotion)
            .put("scope", "").put("items", arr)
            .put("more", false).toString()
    }

    /** the exam stamp for the source row: institution, exam or book name, then the
     *  year or year span (start-last two digits of the end) in Bengali digits. */
    fun sourceLabel(s: Source, o: Occurrence?): String {
        // Only parsed or partial sources are rebuilt. Any other status shows the raw stamp.
        if (s.parseStatus != "parsed" && s.parseStatus != "partial") return s.raw
        val vocab = world.papers.firstOrNull()?.paper?.vocab
        val inst = s.institutionId?.let { vocab?.name("institution", it) }
            ?: s.examId?.let { vocab?.name("exam", it) } ?: s.bookRefBookId?.let { world.bookTitle(it) }
            ?: return s.raw
        // With no year, the name stands alone.
        val start = s.startYear ?: s.bookRefYear ?: return inst
        // A span is written only when the end year is the next year. Start 1999 and end 2000 give
        // "1999-00", with padStart keeping two digits. Any other end year shows the start alone.
        val year = if (s.endYear != null && s.endYear == start + 1)
            "$start-${(s.endYear!! % 100).toString().padStart(2, '0')}" else "$start"
        return "$inst ${bnDigits(year)}"
    }

    /** one topic across every book: a section per subtopic, grouped by kind, one
     *  entry per indexed item with a chip per book it appears in. */
    fun topic(topicId: String, myBooks: List<MyBook>, bilingual: Boolean, reduceMotion: Boolean, now: Long? = null): String {
        // A topic without a board gets an empty topic view of the same shape.
        val board = world.board(topicId) ?: return JSONObject().put("mode", "printed-topic").put("v", 1)
            .put("scope", "").put("title", "").put("sections", JSONArray()).put("limitNote", JSONObject.NULL).toString()
        val (loaded, _) = board
        val data = loaded.paper
        val map = data.topicMap
        val sections = JSONArray()
        // items shown so far, per book, against the book's maxItemsPerView
        val perBook = HashMap<String, Int>()
        val seenBooks = LinkedHashSet<String>()
        // the student's own books first, then NCTB books, then rank and id
        val bookOrder = compareBy<String>({ bid -> if (myBooks.any { it.bookId == bid }) 0 else 1 },
            { bid -> if (data.books[bid]?.role == "nctb") 0 else 1 },
            { bid -> data.books[bid]?.rank ?: Int.MAX_VALUE }, { it })
        var unmapped = 0; var unreviewed = 0; var limited = false

        /** text only while the book's rights allow it: neither cross-book nor text
         *  display reference-only, showText set, and the rights not expired.
         *  absent rights never allow text. */
        fun textAllowed(bookId: String, showText: Boolean): Boolean =
            data.books[bookId]?.rights?.let { r ->
                showText && r.crossBookDisplay != "reference-only" && r.textDisplay != "reference-only"
                    && !rightsExpired(r.validUntil, now) } ?: false

        for (node in map.subtopicsOf(topicId)) {
            val page = data.topicIndex[node.topicId]
            unmapped += page?.unmappedItems ?: 0
            unreviewed += page?.unreviewedItems ?: 0
            val groups = JSONArray()
            for ((kind, entries) in page?.sections ?: emptyList()) {
                val entryCards = JSONArray()
                for (entry in entries) {
                    val alternates = entry.conceptKey.takeIf { it.isNotEmpty() }
                        ?.let { loaded.index.alternatesFor(it) }?.entries ?: emptyList()
                    val byItem = alternates.associateBy { it.itemId }
                    // (item id, book id, item) for the primary item and every alternate
                    val candidates = (listOf(entry.primary) + entry.alsoIn).distinct().mapNotNull { id ->
                        val item = data.items[id]
                        // An id that is neither loaded nor among the alternates has no book and is
                        // dropped.
                        val bookId = item?.chapter?.bookId ?: byItem[id]?.bookId ?: return@mapNotNull null
                        Triple(id, bookId, item)
                    }.sortedWith(compareBy(bookOrder) { it.second })
                    candidates.forEach { seenBooks.add(it.second) }
                    val loadedItems = candidates.mapNotNull { it.third }
                    val card = JSONObject().put("itemId", entry.primary)
                        .put("booksCount", maxOf(1, candidates.map { it.second }.distinct().size))
                    // rights-check every candidate, not only the first
                    var capped = false
                    // Only the chosen item increments its book's count in perBook, because
                    // firstOrNull stops at the first match. Capped is set only when a candidate
                    // passed the rights and line checks but its book had already used
                    // maxItemsPerView.
                    val shownItem = loadedItems.firstOrNull { item ->
                        val bookId = item.chapter.bookId
                        val rights = data.books[bookId]?.rights
                        val fits = rights?.maxLinesPerItem?.let { item.lines.size <= it } ?: true
                        // A candidate without an alternates record defaults to showText true, so
                        // only the book's rights decide.
                        if (textAllowed(bookId, byItem[item.itemId]?.showText ?: true) && fits
                            && item.lines.isNotEmpty() && item.lines.all { data.lines.line(it) != null }) {
                            val used = perBook[bookId] ?: 0
                            val max = rights?.maxItemsPerView
                            if (max != null && used >= max) { capped = true; false }
                            else { perBook[bookId] = used + 1; true }
                        } else false
                    }
                    when {
                        shownItem != null -> card.put("lines", linesJson(shownItem.lines)).put("reference", JSONObject.NULL)
                        // No candidate is loaded on the phone, so the card asks for a download
                        // instead of naming a page.
                        loadedItems.isEmpty() -> card.put("lines", JSONObject.NULL)
                            .put("reference", JSONObject().put("text", "এই বইয়ের অংশ ফোনে নেই · নামাও"))
                        else -> {
                            // The limit note appears only when the cap, not the rights, hid the
                            // text.
                            if (capped) limited = true
                            val first = loadedItems.first()
                            card.put("lines", JSONObject.NULL).put("reference", JSONObject().put("text",
                                PrintedCopy.bookReference(world.bookTitle(first.chapter.bookId), pageOf(first.lines))))
                        }
                    }
                    val chips = JSONArray()
                    // One chip per book: the first candidate in book order. itemId is null when
                    // that item is not loaded.
                    for ((id, bookId, item) in candidates.distinctBy { it.second }) {
                        val show = if (textAllowed(bookId, byItem[id]?.showText ?: true)) "text" else "reference"
                        chips.put(JSONObject().put("bookId", bookId).put("label", world.bookTitle(bookId))
                            .put("show", show).put("itemId", item?.itemId ?: JSONObject.NULL))
                    }
                    card.put("chips", chips)
                    entryCards.put(card)
                }
                // Empty kind groups are dropped, but the subtopic section is still added.
                if (entryCards.length() > 0)
                    groups.put(JSONObject().put("kindLabel", PrintedCopy.KIND_LABELS[kind] ?: kind).put("entries", entryCards))
            }
            sections.put(JSONObject().put("subtopicId", node.topicId).put("title", node.titleBn)
                .put("collapsed", false).put("groups", groups))
        }
        return JSONObject().put("mode", "printed-topic").put("v", 1)
            .put("bilingual", bilingual).put("reduceMotion", reduceMotion)
            .put("scope", listOf("${bnDigits(seenBooks.size.toString())}টি বই",
                "${bnDigits(unmapped.toString())}টি অংশ এখনো কোনো টপিকে বসানো হয়নি",
                "${bnDigits(unreviewed.toString())}টি যাচাই বাকি").joinToString(" · "))
            .put("title", (map.node(topicId)?.titleBn ?: "") + " · সব বইয়ে")
            .put("sections", sections)
            .put("limitNote", if (limited) "আরও দেখাতে অনুমতি নেই" else JSONObject.NULL).toString()
    }

    /**
     * A missing end date never expires. Without a clock the rights count as expired. An ISO
     * instant is used as given. Otherwise the first ten characters are read as a date, which stays
     * valid through the last millisecond of that UTC day. A value that parses neither way counts
     * as expired.
     */
    private fun rightsExpired(until: String?, now: Long?): Boolean {
        if (until == null) return false
        if (now == null) return true   // a caller without a clock must not grant display
        val end = runCatching { java.time.Instant.parse(until).toEpochMilli() }.getOrNull()
            ?: (runCatching { java.time.LocalDate.parse(until.take(10)).plusDays(1)
                .atStartOfDay(java.time.ZoneOffset.UTC).toInstant().toEpochMilli() - 1 }.getOrNull()
                ?: return true)
        return now > end
    }

    private companion object {
        /** exclusion reasons that never get a key */
        val UNGRADABLE = setOf("answer-conflict", "no-printed-answer", "key-unverified")
    }

}
