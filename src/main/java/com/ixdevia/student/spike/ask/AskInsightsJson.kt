/*
 * Decodes a chapter-insights JSON string into a ChapterInsights value after checking the schema
 * tag and a required chapter id. FAQs are parsed first into a map keyed by id. Each page's lines
 * are parsed next, and a line's faq references are kept only if they name an FAQ that made it into
 * that map. Free text goes through text and timestamps become epoch milliseconds through time. A
 * thrown exception makes parse return null, while bad individual entries are simply left out.
 */
package com.ixdevia.student.spike.ask

import com.ixdevia.student.spike.learn.text.bnCanon
import org.json.JSONArray
import org.json.JSONObject
import java.time.OffsetDateTime
import kotlin.math.floor

/**
 * Decoder for the server's chapter-insights JSON. Ids are charset-checked, strings are
 * cleaned and length-capped, counts are capped; anything malformed is dropped silently.
 */
object AskInsightsJson {
    /**
     * parse returns null unless the top-level "schema" equals this string exactly.
     */
    const val SCHEMA = "ask-chapter-insights-1"

    /**
     * MAX_LINES limits lines across all pages together, because parse shares one counter between
     * pages; once it is reached, later pages parse no lines and are omitted.
     */
    const val MAX_LINES = 2000
    const val MAX_RECENT = 3
    const val MAX_FAQS_PER_LINE = 3
    const val MAX_FAQS = 300
    const val MAX_Q = 200
    const val MAX_A = 1500

    /**
     * One to 200 characters, each a letter, digit, '.', '_', '~' or '-'.
     */
    private val ID = Regex("^[A-Za-z0-9._~-]{1,200}$")
    private val FAQ = Regex("^faq-[a-z0-9]{4,40}$")

    /**
     * Accepts only whole, non-negative numbers up to one billion: 3.0 gives 3, while 2.5, -1 or
     * the string "5" give null.
     */
    private fun int(v: Any?): Int? {
        val d = (v as? Number)?.toDouble() ?: return null
        if (d != floor(d) || d < 0 || d > 1_000_000_000.0) return null
        return d.toInt()
    }

    private fun line(
        l: JSONObject,
        level2: Int,
        faqIds: Set<String>,
    ): InsightLine? {
        // A line needs n ≥ 1, and q falls back to n when absent or invalid.
        val n = int(l.opt("n"))?.takeIf { it >= 1 } ?: return null
        val q = int(l.opt("q")) ?: n
        // An explicit lvl of 1 or 2 wins; otherwise the level comes from the threshold, so with
        // level2 = 75, n = 80 gives 2 and n = 10 gives 1.
        val lvl =
            when (int(l.opt("lvl"))) {
                1, 2 -> int(l.opt("lvl"))
                else -> null
            } ?: if (n >= level2) 2 else 1
        val alt = strings(l.optJSONArray("alt")).filter { ID.matches(it) }.take(3)
        // Filtering against the parsed FAQ ids drops references to FAQs that were rejected or
        // never sent.
        val faqs =
            strings(l.optJSONArray("faqs"))
                .filter { it in faqIds }
                .distinct()
                .take(MAX_FAQS_PER_LINE)
        val recent =
            buildList {
                val recent = l.optJSONArray("recent") ?: return@buildList
                for (i in 0 until recent.length()) {
                    // The cap counts only accepted entries, so invalid items before it do not use
                    // up slots; the result is then ordered newest first.
                    if (size >= MAX_RECENT) break
                    val item = recent.optJSONObject(i) ?: continue
                    val q = text(item.opt("q"), MAX_Q) ?: continue
                    val at = time(item.opt("at")) ?: continue
                    add(InsightRecent(q, at))
                }
            }.sortedByDescending { it.at }
        return InsightLine(n, q, lvl, l.optBoolean("self", false), alt, faqs, recent)
    }

    private fun faq(
        id: String,
        f: JSONObject,
    ): InsightFaq? {
        // An FAQ is dropped unless it has v ≥ 1 and a usable question and answer; the answer keeps
        // its newlines.
        val v = int(f.opt("v"))?.takeIf { it >= 1 } ?: return null
        val q = text(f.opt("q"), MAX_Q) ?: return null
        val a = text(f.opt("a"), MAX_A, keepBreaks = true) ?: return null
        // A cite survives only when both pageId and lineKey match ID; at most MAX_FAQS_PER_LINE
        // cites are kept.
        val cites =
            f.optJSONArray("cites")
                ?.let { arr ->
                    (0 until arr.length()).mapNotNull { i ->
                        val o = arr.optJSONObject(i) ?: return@mapNotNull null
                        val page = o.optString("pageId")
                        val line = o.optString("lineKey")
                        if (ID.matches(page) && ID.matches(line)) page to line else null
                    }
                }.orEmpty()
                .take(MAX_FAQS_PER_LINE)
        val n = int(f.opt("n")) ?: 0
        // intent is kept only as a string of at most 32 characters and does not pass through text.
        val intent = (f.opt("intent") as? String)?.takeIf { it.length <= 32 }
        return InsightFaq(
            id = id,
            v = v,
            q = q,
            a = a,
            n = n,
            intent = intent,
            covered = f.optBoolean("covered", false),
            lines = strings(f.optJSONArray("lines")).take(6),
            cites = cites,
            approvedAt = time(f.opt("approvedAt")),
        )
    }

    /** Any malformed input yields null. */
    fun parse(text: String): ChapterInsights? {
        return try {
            val o = JSONObject(text)
            if (o.optString("schema") != SCHEMA) return null
            // getString throws when the key is missing, and the catch below turns that into null.
            val bookChapterId = o.getString("bookChapterId").takeIf(ID::matches) ?: return null
            // Missing or out-of-range values fall back to 30 days; fractions are truncated, so 7.9
            // becomes 7.
            val days =
                (o.optJSONObject("window")?.opt("days") as? Number)?.toInt()?.takeIf { it in 1..366 }
                    ?: 30
            val level2 = (o.opt("level2From") as? Number)?.toInt()?.takeIf { it >= 1 } ?: 75
            val faqs =
                buildMap {
                    val faqs = o.optJSONObject("faqs")
                    if (faqs != null) {
                        val keys = faqs.keys()
                        // MAX_FAQS counts only FAQs that parsed, so skipped keys do not reach the
                        // limit.
                        while (keys.hasNext() && size < MAX_FAQS) {
                            val id = keys.next()
                            if (!id.matches(FAQ)) continue
                            val f = faqs.optJSONObject(id) ?: continue
                            faq(id, f)?.also { put(id, it) }
                        }
                    }
                }
            val pages =
                buildMap {
                    val pages = o.optJSONObject("pages")
                    var kept = 0
                    if (pages != null) {
                        val ids = pages.keys()
                        while (ids.hasNext()) {
                            val pageId = ids.next()
                            if (!pageId.matches(ID)) continue
                            val lines = pages.optJSONObject(pageId)?.optJSONObject("lines") ?: continue
                            val kept2 = buildMap {
                                val keys = lines.keys()
                                while (keys.hasNext() && kept < MAX_LINES) {
                                    val key = keys.next()
                                    if (!key.matches(ID)) continue
                                    val l = lines.optJSONObject(key) ?: continue
                                    val parsed = line(l, level2, faqs.keys) ?: continue
                                    put(key, parsed)
                                    kept++
                                }
                            }
                            // Pages left with no valid lines are not added.
                            if (kept2.isNotEmpty()) {
                                put(pageId, kept2)
                            }
                        }
                    }
                }
            ChapterInsights(
                bookChapterId = bookChapterId,
                bookId = (o.opt("bookId") as? String)?.takeIf(ID::matches),
                releaseId = (o.opt("releaseId") as? String)?.takeIf(ID::matches),
                days = days,
                masked = o.optBoolean("masked", true), // missing reads as masked
                level2From = level2,
                pages = pages,
                faqs = faqs,
            )
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * ISO control characters become spaces (newlines survive when [keepBreaks]), whitespace
     * collapses unless breaks are kept, then the text is canonicalized and capped at [max].
     */
    fun text(v: Any?, max: Int, keepBreaks: Boolean = false): String? {
        // Without keepBreaks, "a\tb\n  c" becomes "a b   c" here and then "a b c" after
        // collapsing; with keepBreaks, the newline stays and runs of whitespace are kept.
        val s = (v as? String)?.map { if (it.isISOControl() && !(keepBreaks && it == '\n')) ' ' else it }?.joinToString("")?.trim() ?: return null
        val normalized = if (keepBreaks) s else s.replace(Regex("\\s+"), " ")
        // Null or empty output from bnCanon yields null, and the length cap applies after
        // canonicalization.
        return bnCanon(normalized)?.takeIf(String::isNotEmpty)?.take(max)
    }

    /**
     * A non-string returns null directly from time; text without a UTC offset fails to parse and
     * also yields null.
     */
    fun time(v: Any?): Long? =
        runCatching { OffsetDateTime.parse(v as? String ?: return null).toInstant().toEpochMilli() }.getOrNull()

    /**
     * Reads at most the first 64 elements and drops non-strings, so later take limits apply within
     * that window.
     */
    private fun strings(a: JSONArray?): List<String> {
        if (a == null) return emptyList()
        return (0 until minOf(a.length(), 64)).mapNotNull { a.opt(it) as? String }
    }
}
