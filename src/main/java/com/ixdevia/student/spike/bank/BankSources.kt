/*
 * Assembles the source sheet for one canonical question from a PaperData snapshot. build fetches
 * the question's occurrences from the bank, sorts them, and then takes one of two paths. If any
 * occurrence is printed, each occurrence gets a printing row, its sources are deduplicated into
 * source rows, and an agreement line is added. If every occurrence is from AI practice, the rows
 * are the pages the AI answers are based on. printing, source and agreement are public helpers,
 * and all display text goes through BankCopy.
 */
package com.ixdevia.student.spike.bank

import com.ixdevia.student.spike.learn.bookdata.Occurrence
import com.ixdevia.student.spike.learn.bookdata.PaperData
import com.ixdevia.student.spike.learn.bookdata.Source
import com.ixdevia.student.spike.learn.index.QKey

/**
 * Builds the source sheet for one question: its printings, the deduplicated sources
 * behind them, and a line on whether the books' answers agree.
 */
object BankSources {

    /**
     * Returns null when the bank has no occurrences for this question id, so callers must handle a
     * missing sheet.
     */
    fun build(paper: PaperData, q: QKey): SourceSheet? {
        val mapper = paper.bank
        val grouped = mapper.occurrencesOf(q.canonicalQuestionId)
        if (grouped.isEmpty()) return null

        // Books with role "nctb" come first, then lower rank. Books without a rank sort last
        // through Int.MAX_VALUE. bookId and occurrenceId break ties so the order is stable. For
        // example, an nctb book ranked 5 comes before a non-nctb book ranked 1.
        val occs = grouped.sortedWith(compareBy<Occurrence>(
            { if (paper.books[it.bookId]?.role == "nctb") 0 else 1 },
            { paper.books[it.bookId]?.rank ?: Int.MAX_VALUE },
            { it.bookId },
            { it.occurrenceId },
        ))

        // Printed occurrences list their own printings and sources; a question that only
        // comes from AI practice shows the pages its answer is based on instead.
        val printed = occs.any { !ai(it) }
        if (printed) {
            // seen is shared by all occurrences, so a sourceId listed twice appears once, at its
            // first position in the sorted order. HashSet.add returns false on a repeat.
            val seen = HashSet<String>()
            // On this path every occurrence gets a row, AI-practice ones included.
            val printings = occs.map { printing(paper, it) }
            val sources = occs.flatMap { occ -> occ.sources.filter { seen.add(it.sourceId) }.map { source(paper, it) } }
            return SourceSheet(q, printings, sources, agreement(paper, q, occs))
        }
        // Pages are deduplicated across occurrences by pageId, keeping the first.
        val printings = occs.flatMap { basedOn(paper, it) }.distinctBy { it.pageId }
        return SourceSheet(q, printings, emptyList(), "AI-এর প্রশ্ন: কোনো বইয়ে ছাপা নেই", ai = true)
    }

    /**
     * build uses this origin check to choose between the printed and AI paths.
     */
    fun ai(o: Occurrence): Boolean = o.originId == "ai-practice"

    /** An AI proposal's printings are the distinct pages its answer is based on. */
    private fun basedOn(paper: PaperData, o: Occurrence): List<PrintingRow> {
        val book = paper.books[o.bookId]
        val bookTitle = book?.title ?: o.bookId
        // An occurrence with no AI answer entry yields no rows. The stub comes from paper.stubs
        // first, then from the line store.
        return (paper.aiAnswers[o.occurrenceId]?.basedOn ?: emptyList()).distinctBy { it.pageId }.map { ref ->
            val stub = paper.stubs[ref.pageId] ?: paper.lines.stub(ref.pageId)
            // Verified when the line store has a page for this id; lookup failures count as unverified.
            val verified = runCatching { paper.lines.page(ref.pageId) != null }.getOrDefault(false)
            // No question number is passed. If no stub is found, the page label is an empty
            // string.
            PrintingRow(
                occurrenceId = o.occurrenceId,
                label = BankCopy.printing(bookTitle, stub?.printedLabel ?: "", null),
                bookId = o.bookId, editionId = o.chapter.editionId,
                pageId = ref.pageId, lineRef = ref.value, installed = verified, confirmed = o.confirmed,
            )
        }
    }

    fun printing(paper: PaperData, o: Occurrence): PrintingRow {
        // The first line is searched for in a fixed order: stem, stimulus, option lines, part
        // lines, then source lines. Its pageId places the printing. With no lines at all, pageId
        // is null and the row is never marked installed.
        val first = (o.stem + o.stimulus + o.options.flatMap { it.lines } +
            o.parts.flatMap { it.lines } + o.sourceLines).firstOrNull()
        val pageId = first?.pageId
        val stub = pageId?.let { paper.stubs[it] ?: paper.lines.stub(it) }
        val bookTitle = paper.books[o.bookId]?.title ?: o.bookId
        val verified = pageId != null && runCatching { paper.lines.page(pageId) != null }.getOrDefault(false)
        return PrintingRow(
            occurrenceId = o.occurrenceId,
            label = BankCopy.printing(bookTitle, stub?.printedLabel ?: "", o.number?.trimEnd('.')),
            bookId = o.bookId, editionId = o.chapter.editionId, pageId = pageId,
            lineRef = first?.value, installed = verified, confirmed = o.confirmed,
        )
    }

    fun source(paper: PaperData, s: Source): SourceRow {
        val vocab = paper.vocab
        // Any parse status other than "parsed" or "partial" is treated as unverified.
        val status = when (s.parseStatus) {
            "parsed" -> SourceStatus.Parsed
            "partial" -> SourceStatus.Partial
            else -> SourceStatus.Unverified
        }
        if (status == SourceStatus.Unverified) {
            // Unverified sources show only their raw text.
            return SourceRow(s.sourceId, title = s.raw, fields = emptyList(), status = status, confirmed = s.confirmed)
        }
        val facts = mutableListOf<Pair<String, String>>()
        val session = s.startYear?.let { BankCopy.session(it, s.endYear) }
        // Book references return early. The title resolves through paper.books, falling back to
        // the raw text, and the line joins the book name with the formatted year when there is
        // one.
        if (s.kind == "book-reference") {
            val bookName = s.bookRefBookId?.let { paper.books[it]?.title } ?: s.raw
            val year = s.bookRefYear?.let { BankCopy.year(it) }
            facts += "বই" to bookName
            if (year != null) facts += "সাল" to year
            return SourceRow(s.sourceId, listOfNotNull(bookName, year).joinToString(" "), facts, status, s.confirmed)
        }
        // A field inferred from the profile is marked as inferred.
        fun basis(name: String) = if (s.fieldBasis[name] == "profile") " (বই থেকে অনুমিত)" else ""
        // Vocabulary lookups fall back to the raw id when no name is known.
        val inst = s.institutionId?.let { vocab.name("institution", it) ?: it }
        val exam = s.examId?.let { vocab.name("exam", it) ?: it }
        if (inst != null) facts += "প্রতিষ্ঠান" to "$inst${basis("institutionId")}"
        if (exam != null) facts += "পরীক্ষা" to "$exam${basis("examId")}"
        s.unitId?.let { facts += "ইউনিট" to (vocab.name("unit", it) ?: it) }
        if (session != null) facts += "সাল" to "$session${basis("session")}"
        s.format?.let { facts += "ধরন" to (FORMATS[it] ?: it) }
        s.level?.let { facts += "স্তর" to "${BankCopy.LEVELS[it] ?: it}${basis("level")}" }
        s.shift?.let { facts += "শিফট" to it }
        // The headline prefers the institution, then the exam, then the raw text. It is followed
        // by the session text when startYear is set.
        val line = listOfNotNull(inst ?: exam ?: s.raw, session).joinToString(" ")
        return SourceRow(s.sourceId, line, facts, status, s.confirmed)
    }

    /**
     * Format codes not in this map are shown unchanged.
     */
    private val FORMATS = mapOf("mcq" to "MCQ", "cq" to "সৃজনশীল", "written" to "লিখিত", "short" to "সংক্ষিপ্ত")

    /** Describes whether the books' answers agree, from the canonical tally and the occurrences that carry an answer. */
    fun agreement(paper: PaperData, q: QKey, occs: List<Occurrence>): String {
        val tally = paper.bank.canonical[q.canonicalQuestionId]?.agreement
        // An mcq counts when it has a key label or key line. For other kinds, if the key names a
        // part that the occurrence has, only that part's answer or solution counts. Otherwise any
        // part, or the whole solution, counts.
        val scored = occs.filter {
            when (it.kind) {
                "mcq" -> it.keyLabel != null || it.keyLine != null
                else -> {
                    val part = q.part
                    val p = if (part != null) it.parts.firstOrNull { x -> x.label == part } else null
                    when {
                        p != null -> p.answer.isNotEmpty() || p.solution.isNotEmpty()
                        else -> it.parts.any { x -> x.answer.isNotEmpty() || x.solution.isNotEmpty() } ||
                            it.solution.isNotEmpty()
                    }
                }
            }
        }
        // Order matters here. A "conflict" tally wins even when nothing is scored. "agree" is
        // reported only when at least two distinct books carry answers. If the tally is "agree"
        // but both scored occurrences come from one book, the line credits that single book. From
        // build, that book is the first in sort order.
        return when {
            tally == "conflict" -> "বইগুলোতে উত্তর আলাদা"
            scored.isEmpty() -> "বইয়ে উত্তর ছাপা নেই"
            tally == "agree" && scored.map { it.bookId }.distinct().size > 1 -> "সব বইয়ে একই উত্তর"
            else -> {
                val src = paper.books[scored.first().bookId]?.title ?: scored.first().bookId
                BankCopy.single(src)
            }
        }
    }
}
