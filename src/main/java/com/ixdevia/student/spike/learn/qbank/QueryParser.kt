package com.ixdevia.student.spike.learn.qbank

import com.ixdevia.student.spike.learn.bookdata.PaperData
import com.ixdevia.student.spike.learn.bookdata.SearchKey
import com.ixdevia.student.spike.learn.bookdata.Token

/**
 * Offline parser that turns a search-box query into structured filters, highlight chips,
 * free-text terms and the candidates of any ambiguous alias.
 *
 * Recognised, in this order:
 *  - year forms   a single year, a session (২০১৬-১৭, 16-17), a range (`২০১৩ থেকে ২০১৭`,
 *                 `'23-'25`) or `গত ৩ বছর` (the last N years)
 *  - kinds        MCQ/CQ/written/short words → kind dimension
 *  - parts        a part ordinal followed by অংশ/নং
 *  - aliases      longest-first vocabulary alias matches (institution, unit, topic, …)
 *
 * anchorYear is the reference used to resolve two-digit years (see QFold.pivotYear).
 */
class QueryParser(paper: PaperData, anchorYear: Int?) {
    private val anchor: Int? = anchorYear
    private val aliasIndex: AliasIndex

    init {
        val raw = RawPaper.of(paper)
        // The alias index is built once per parser and shared by every parse call; each ParseRun
        // keeps its own state.
        aliasIndex = AliasIndex.build(raw.vocab, raw.topicMap)
    }

    fun parse(text: String): ParsedQuery = ParseRun(text).parse()

    private class Element(val start: Int, val end: Int)
    private class Match(val i: Int, val end: Int, val cands: List<AliasHit>)
    private class YearTok(val digits: Int, val apos: Boolean, val raw: Int, val year: Int)
    private class YearForm(
        val end: Int, val kind: String,
        val from: Int = 0, val to: Int = 0, val n: Int = 0
    )

    /** All per-run mutable state lives here so each helper is a small closure. */
    private inner class ParseRun(text: String) {
        val folded: String = QFold.key1(text)
        val toks: List<Token> = QFold.tokens(folded)
        val used = BooleanArray(toks.size)
        val filters = LinkedHashMap<String, Any>()
        val chips = ArrayList<Chip>()
        val candidates = ArrayList<AliasHit>()
        var error: String? = null

        fun between(j: Int): String = folded.substring(toks[j].to, toks[j + 1].from)

        fun consume(i: Int, end: Int) {
            for (k in i until end) used[k] = true
        }

        fun chip(dimension: String, value: String, label: String, i: Int, end: Int) {
            // Offsets index the folded text the tokens come from, spanning from the first token's
            // start to the last token's end.
            chips.add(Chip(dimension, value, label, toks[i].from, toks[end - 1].to))
        }

        fun addValue(dim: String, value: String) {
            // Only list-valued dimensions may pass through here; years holds a map and lastYears
            // an Int, and casting either would throw.
            val list = filters.getOrPut(dim) { ArrayList<String>() } as MutableList<String>
            if (value !in list) list.add(value)
        }

        fun yearTok(j: Int): YearTok? {
            val tok = toks.getOrNull(j) ?: return null
            val apos = tok.text.startsWith("'")
            val t = if (apos) tok.text.substring(1) else tok.text
            if (t.isEmpty() || !t.all { it in '0'..'9' }) return null
            // An apostrophe before four digits ('2024) is rejected as a year.
            if (t.length == 4 && !apos) {
                val y = t.toInt()
                return YearTok(4, false, y, y)
            }
            if (t.length == 2) {
                val r = t.toInt()
                // A two-digit value that pivotYear cannot resolve is not a year.
                val y = QFold.pivotYear(r, anchor) ?: return null
                return YearTok(2, apos, r, y)
            }
            return null
        }

        fun isWord(j: Int, set: Set<String>) =
            j < toks.size && toks[j].text in set && (j == 0 || isSpace(between(j - 1)) || isSep(between(j - 1)))

        /** Skips an optional year-tail word (সাল / সালের / সালে) right after a year form. */
        fun tail(j: Int) = if (isWord(j, YEAR_TAIL)) j + 1 else j

        /** Session form: a year followed by the next year across a separator (2016-17,
         *  2016-2017, 16-17); it resolves to the first year. */
        fun sessionAt(j: Int): Element? {
            val a = yearTok(j) ?: return null
            val b = yearTok(j + 1) ?: return null
            if (!isSep(between(j))) return null
            // The modulo lets a session cross a century, e.g. 2099-00: (2099 + 1) % 100 = 0.
            if (a.digits == 4 && b.digits == 2 && b.raw == (a.year + 1) % 100)
                return Element(a.year, j + 2)
            if (a.digits == 4 && b.digits == 4 && b.year == a.year + 1)
                return Element(a.year, j + 2)
            // Compares raw two-digit values, so 99-00 is accepted and resolves to the pivoted
            // first year.
            if (a.digits == 2 && b.digits == 2 && b.raw == (a.raw + 1) % 100)
                return Element(a.year, j + 2)
            return null
        }

        fun plainAt(j: Int): Element? {
            val tok = yearTok(j) ?: return null
            // A bare two-digit number is too ambiguous to claim as a year; an apostrophe
            // ('25) marks it as one.
            if (tok.digits == 2 && !tok.apos) return null
            return Element(tok.year, j + 1)
        }

        fun elementAt(j: Int): Element? = sessionAt(j) ?: plainAt(j)

        fun readYearForm(i: Int): YearForm? {
            // "গত <digits> বছর" — the last N years. A count below 1 is an invalid range.
            if (i < toks.size && toks[i].text == "গত" && i + 1 < toks.size
                && toks[i + 1].text.length in 1..3
                && toks[i + 1].text.all { it in '0'..'9' }
                && isWord(i + 2, LAST_WORDS) && isSpace(between(i))
            ) {
                val n = toks[i + 1].text.toInt()
                // Up to three digits are read; a count of 0 consumes the phrase but yields
                // INVALID_RANGE instead of a filter.
                return YearForm(i + 3, if (n >= 1) "lastYears" else "invalid", n = n)
            }
            val a = elementAt(i)
            if (a != null) {
                val j = tail(a.end)
                // The range word must follow the first year across whitespace only, so a
                // dash-joined word does not open a range.
                if (j < toks.size && toks[j].text in RANGE_WORDS && isSpace(between(j - 1))) {
                    val rw = toks[j].text
                    val b = if (j + 1 < toks.size && isSpace(between(j))) elementAt(j + 1) else null
                    // Both ends must be sessions, or both plain years of the same digit width.
                    val aDigits = yearTok(i)!!.digits
                    val bDigits = if (b != null) yearTok(j + 1)!!.digits else null
                    val aSess = b != null && sessionAt(i) != null && sessionAt(j + 1) != null
                    if (b != null && (aSess
                            || (sessionAt(i) == null && sessionAt(j + 1) == null
                                && bDigits != null && aDigits == bDigits))
                    ) {
                        val bEnd = tail(b.end)
                        // After থেকে, a trailing পর্যন্ত is also claimed, e.g. "২০১৩ থেকে ২০১৭ সাল
                        // পর্যন্ত"; the year tail may appear before and after it.
                        val end = tail(if (rw == "থেকে" && isWord(bEnd, UNTIL)) bEnd + 1 else bEnd)
                        // A reversed range is still consumed but produces no years filter, only
                        // INVALID_RANGE.
                        return if (a.start <= b.start) YearForm(end, "years", a.start, b.start)
                        else YearForm(end, "invalid")
                    }
                }
            }
            // A lone session (16-17) is one year.
            val s = sessionAt(i)
            // A session keeps only its first year, so 2016-17 becomes from 2016 to 2016.
            if (s != null) return YearForm(tail(s.end), "years", s.start, s.start)
            // Two same-form bare years joined by a separator ('24-'26, 2023-2025); mixed digit
            // widths (ISO 2024-03-04) stay search text.
            val ya = yearTok(i)
            val yb = yearTok(i + 1)
            // Bare two-digit pairs need apostrophes on both ends; unmarked pairs such as 16-17
            // were already taken above as a session.
            if (ya != null && yb != null && isSep(between(i))
                && ya.digits == yb.digits
                && (ya.digits == 4 || (ya.apos && yb.apos))
            ) {
                val end = tail(i + 2)
                return if (ya.year <= yb.year) YearForm(end, "years", ya.year, yb.year)
                else YearForm(end, "invalid")
            }
            // A lone plain year ('24 or 2022).
            val p = plainAt(i)
            if (p != null) return YearForm(tail(p.end), "years", p.start, p.start)
            return null
        }

        fun parse(): ParsedQuery {
            // Pass 1 — year forms.
            var yearsDone = false
            var i = 0
            while (i < toks.size) {
                // When no year form starts at i, the lambda advances i by one token and yields
                // null, so the continue moves the scan on without looping forever.
                val form = readYearForm(i) ?: { i++; null }() ?: continue
                // Only the first year form is used; later ones stay search text.
                if (yearsDone) { i = form.end; continue }
                consume(i, form.end)
                when (form.kind) {
                    // "গত 3 বছর" — a relative last-N-years filter carrying the raw count.
                    "lastYears" -> {
                        filters["lastYears"] = form.n
                        chip("lastYears", form.n.toString(),
                            "গত ${QFold.bnDigits(form.n)} বছর", i, form.end)
                    }
                    "invalid" -> if (error == null) error = "INVALID_RANGE"
                    else -> {
                        filters["years"] = linkedMapOf("from" to form.from, "to" to form.to)
                        val label =
                            if (form.from == form.to) QFold.bnDigits(form.from)
                            else "${QFold.bnDigits(form.from)}–${QFold.bnDigits(form.to)}"
                        chip("years", "${form.from}-${form.to}", label, i, form.end)
                    }
                }
                i = form.end
                yearsDone = true
            }
            // Pass 2 — question-type words, claimed before the alias matcher.
            var i2 = 0
            while (i2 < toks.size) {
                if (used[i2]) { i2++; continue }
                val dim = KIND_WORDS[toks[i2].text]
                if (dim != null) {
                    consume(i2, i2 + 1)
                    addValue("kind", dim)
                    // Every value in KIND_WORDS needs an entry in KIND_LABELS, or getValue throws.
                    chip("kind", dim, KIND_LABELS.getValue(dim), i2, i2 + 1)
                    i2++
                    continue
                }
                // Pass 2b — part words: a PARTS token followed by অংশ/নং, joined only by
                // spaces or a dash.
                if (i2 + 1 < toks.size && toks[i2].text in QueryEngine.PARTS
                    && !used[i2 + 1] && toks[i2 + 1].text in PART_WORDS
                    && between(i2).all { SearchKey.isJsSpace(it) || it == '-' }
                ) {
                    consume(i2, i2 + 2)
                    addValue("part", toks[i2].text)
                    chip("part", toks[i2].text, "${toks[i2].text} অংশ", i2, i2 + 2)
                    i2++ // skip the part word
                }
                i2++
            }
            // Pass 3 — alias match, longest-first, non-overlapping.
            val matches = ArrayList<Match>()
            // Longer spans claim tokens first. Alias keys longer than four tokens never match.
            // Tokens are joined with no separator, so the spacing between them is ignored.
            for (len in 4 downTo 1) {
                var i3 = 0
                while (i3 + len <= toks.size) {
                    if ((i3 until i3 + len).any { used[it] }) { i3++; continue }
                    val hits = QFold.lookupKey(aliasIndex, toks.subList(i3, i3 + len).joinToString("") { it.text })
                    if (hits != null) {
                        consume(i3, i3 + len)
                        matches.add(Match(i3, i3 + len, hits.toList()))
                    }
                    i3++
                }
            }
            // Matches were found grouped by length, so they are re-sorted into text order before
            // pruning and emission.
            matches.sortBy { it.i }
            // A single unambiguous institution limits ambiguous unit matches to its own units.
            val instId = matches
                .filter { it.cands.size == 1 && it.cands[0].dimension == "institution" }
                .map { it.cands[0].id }.toSet()
            // Pruning applies only when exactly one distinct unambiguous institution was matched;
            // two different institutions disable it.
            val allowedUnits: Set<String>? =
                if (instId.size == 1) (aliasIndex.unitsOf[instId.first()] ?: emptyList()).toSet() else null
            val placed = ArrayList<Pair<Match, AliasHit>>()
            for (m0 in matches) {
                var cands = m0.cands
                if (cands.size > 1 && allowedUnits != null) {
                    val pruned = cands.filter { it.dimension != "unit" || it.id in allowedUnits }
                    // If pruning would remove every candidate, the original list is kept and the
                    // match stays ambiguous.
                    if (pruned.isNotEmpty()) cands = pruned
                }
                if (cands.size == 1) { placed.add(Pair(m0, cands[0])); continue }
                // The first error wins, so an INVALID_RANGE from pass 1 is not replaced.
                if (error == null) error = "AMBIGUOUS_ALIAS"
                for (c in cands)
                    // Candidates are deduplicated by dimension and id across all ambiguous
                    // matches.
                    if (candidates.none { it.dimension == c.dimension && it.id == c.id })
                        candidates.add(c)
            }
            for ((m, picked) in placed) {
                addValue(picked.dimension, picked.id)
                chip(picked.dimension, picked.id, picked.label, m.i, m.end)
            }
            // Free text = every remaining token minus question-scaffolding noise.
            val freeText = toks.indices
                .filter { !used[it] && toks[it].text !in FILLERS }
                .map { toks[it].text }
            val orderedChips = chips.sortedWith(compareBy({ it.from }, { it.to }))
            // Filters are written in the fixed FILTER_ORDER.
            val sortedFilters = LinkedHashMap<String, Any>()
            // Dimensions not listed in FILTER_ORDER are dropped from the filters JSON, even though
            // their chips are still emitted.
            for (dim in FILTER_ORDER) filters[dim]?.let { sortedFilters[dim] = it }
            val sortedCands = candidates.sortedWith(Comparator { a, b ->
                val d = QFold.DIMENSION_ORDER.indexOf(a.dimension) - QFold.DIMENSION_ORDER.indexOf(b.dimension)
                if (d == 0) QFold.cmp(a.id, b.id) else d
            })
            return ParsedQuery(
                QJson.write(sortedFilters),
                orderedChips,
                freeText,
                sortedCands.map { AliasCandidate(it.dimension, it.id, it.label) },
                error,
            )
        }
    }

    companion object {
        private val RANGE_WORDS = setOf("থেকে", "পর্যন্ত")
        private val UNTIL = setOf("পর্যন্ত")
        private val YEAR_TAIL = setOf("সাল", "সালের", "সালে")
        private val LAST_WORDS = setOf("বছর", "বছরের")
        private val KIND_WORDS = linkedMapOf(
            "mcq" to "mcq",
            "এমসিকিউ" to "mcq",
            "বহুনির্বাচনী" to "mcq",
            "cq" to "cq",
            "সিকিউ" to "cq",
            "সৃজনশীল" to "cq",
            "লিখিত" to "written",
            "সংক্ষিপ্ত" to "short"
        )
        private val KIND_LABELS = mapOf(
            "mcq" to "MCQ",
            "cq" to "সৃজনশীল",
            "written" to "লিখিত",
            "short" to "সংক্ষিপ্ত"
        )
        private val PART_WORDS = setOf("অংশ", "নং")
        private val FILLERS = setOf("দাও", "দেখাও", "চাই", "আমাকে", "সব",
            "প্রশ্ন", "প্রশ্নগুলো", "গুলো", "টা", "টি", "এর")

        /** True when the text between two tokens is only whitespace (or empty). */
        internal fun isSpace(s: String) = s.isEmpty() || s.all { SearchKey.isJsSpace(it) }

        /** True when the text between two tokens is a single dash or slash, optionally
         *  surrounded by whitespace. */
        internal fun isSep(s: String): Boolean {
            // Whitespace is trimmed from both ends, so " - " and "/" both count as a separator,
            // but "--" does not.
            var chars = s.toCharArray()
            var a = 0
            var b = chars.size
            while (a < b && SearchKey.isJsSpace(chars[a])) a++
            while (b > a && SearchKey.isJsSpace(chars[b - 1])) b--
            return b - a == 1 && chars[a] in "-–—/"
        }

        // Fixed emission order for the filtersJson key set.
        private val FILTER_ORDER =
            listOf("institution", "unit", "exam", "family", "category", "author", "topic",
                "kind", "part", "years", "lastYears")
    }
}
