package com.ixdevia.student.spike.ui.card

import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.floor

/**
 * The live tap targets recorded in a `printed` snapshot. Any missing or
 * unknown field leaves its target out, and key-bearing fields are trusted
 * only when they are strings of 1..200 chars.
 *
 * @property options Answer-button labels; empty unless every option is
 *   `idle` or `selected`.
 * @property reveal Keys whose part-reveal buttons are live, with their part labels.
 * @property solutionNext A hidden-solution Next button is live.
 * @property source Keys offering "Open source".
 * @property lines Line refs (`name#id`) on this card.
 * @property report Keys whose flag buttons are live.
 * @property open Keys offering a card-level open action.
 * @property more The list offers a live "Load more".
 * @property sections Topic-panel subtopic keys.
 * @property chips (itemId, bookId) pairs offering a live "Open source".
 */
data class PrintedTargets(
    val options: Set<String> = emptySet(),
    val reveal: Map<String, Set<String>> = emptyMap(),
    val solutionNext: Boolean = false,
    val source: Set<String> = emptySet(),
    val lines: Set<String> = emptySet(),
    val report: Set<String> = emptySet(),
    val open: Set<String> = emptySet(),
    val more: Boolean = false,
    val sections: Set<String> = emptySet(),
    val chips: Set<Pair<String, String>> = emptySet(),
) {
    companion object {
        val None = PrintedTargets()

        /** Parse-or-inert: malformed or non-printed JSON is [None], never a throw. */
        fun of(json: String): PrintedTargets =
            runCatching { of(JSONObject(json)) }.getOrDefault(None)

        fun of(s: JSONObject): PrintedTargets = when (s.opt("mode")) {
            "printed" -> card(s)
            "printed-list" -> list(s)
            "printed-topic" -> topic(s)
            else -> None
        }

        private fun card(s: JSONObject): PrintedTargets {
            val lines = linkedSetOf<String>()
            val oRows = s.optJSONArray("options").uniq("label")
            // Answer buttons are live only when every option is "idle" or
            // "selected"; any other state disables all of them.
            val options = if (oRows.isEmpty()) emptySet() else {
                val liveOnly = oRows.all {
                    it.opt("state") == "idle" || it.opt("state") == "selected"
                }
                // getString cannot throw here, because uniq kept only rows whose label is a valid
                // key.
                if (liveOnly) oRows.map { it.getString("label") }.toSet() else emptySet()
            }
            addLines(lines, s.optJSONArray("stimulus"))
            addLines(lines, s.optJSONArray("stem"))
            for (p in s.optJSONArray("parts").uniq("label")) {
                addLines(lines, p.optJSONArray("lines"))
            }
            var solutionNext = false
            s.optJSONObject("answer")?.let {
                // Answer lines count only when the answer exists, is not "none" and is explicitly
                // expanded.
                if (it.opt("none") != true && it.opt("collapsed") == false) {
                    addLines(lines, it.optJSONArray("lines"))
                }
            }
            s.optJSONObject("solution")?.let {
                val rows = it.optJSONArray("lines").objects()
                val shown = shown(it, rows.size)
                // Next stays live while some rows are still hidden; 2 of 3 shown sets it, and an
                // empty list never does.
                solutionNext = shown < rows.size
                for (r in rows.take(shown)) addLine(lines, r)
            }
            // Without a valid freshKey the card offers no reveal, source or report target at all.
            val key = key(s, "freshKey")
            val actions = s.optJSONArray("actions").strings()
            return PrintedTargets(
                options = options,
                reveal = if (key == null || !revealable(s)) emptyMap()
                else mapOf(key to partLabels(s)),
                solutionNext = solutionNext,
                source = if (key != null && "source" in actions) setOf(key) else emptySet(),
                lines = lines,
                report = if (key != null && "report" in actions) setOf(key) else emptySet(),
            )
        }

        private fun list(s: JSONObject): PrintedTargets {
            val keys = linkedSetOf<String>()
            val sources = linkedSetOf<String>()
            val pages = linkedSetOf<String>()
            val reveal = linkedMapOf<String, Set<String>>()
            for (item in s.optJSONArray("items").uniq("freshKey")) {
                // Safe to read directly, because uniq already filtered to valid, first-seen
                // freshKeys.
                val key = item.getString("freshKey")
                keys += key
                // Only a non-empty string sourceRow counts; any other type leaves the item without
                // "Open source".
                if ((item.opt("sourceRow") as? String).orEmpty().isNotEmpty()) sources += key
                (item.opt("pageRef") as? String)?.takeIf(LINE_REF::matches)?.let(pages::add)
                if (revealable(item)) reveal[key] = partLabels(item)
            }
            return PrintedTargets(
                reveal = reveal,
                source = sources,
                lines = pages,
                report = keys.toSet(),
                open = keys,
                more = s.opt("more") == true,
            )
        }

        private fun topic(s: JSONObject): PrintedTargets {
            val sections = linkedSetOf<String>()
            val report = linkedSetOf<String>()
            val lines = linkedSetOf<String>()
            val chips = linkedSetOf<Pair<String, String>>()
            for (sec in s.optJSONArray("sections").uniq("subtopicId")) {
                // The section key is recorded before the collapsed check, so a collapsed section
                // itself stays tappable.
                sections += sec.getString("subtopicId")
                // Nothing under a collapsed section is tappable.
                if (sec.opt("collapsed") == true) continue
                for (g in sec.optJSONArray("groups").objects()) {
                    for (e in g.optJSONArray("entries").uniq("itemId")) {
                        val item = e.getString("itemId")
                        report += item
                        addLines(lines, e.optJSONArray("lines"))
                        for (c in e.optJSONArray("chips").uniq("bookId")) {
                            // Chips dedupe by bookId within one entry only, so the same book under
                            // two items yields two pairs.
                            chips += item to c.getString("bookId")
                        }
                    }
                }
            }
            return PrintedTargets(
                lines = lines,
                report = report,
                sections = sections,
                chips = chips,
            )
        }

        /** Reveal is live when an answer exists, is not "none" and is not expanded. */
        private fun revealable(q: JSONObject): Boolean {
            val a = q.optJSONObject("answer") ?: return false
            // A missing "collapsed" counts as collapsed here, so reveal stays live, while card
            // only adds answer lines when "collapsed" is explicitly false.
            return a.opt("none") != true && a.opt("collapsed") != false
        }

        private fun partLabels(q: JSONObject): Set<String> =
            q.optJSONArray("parts").uniq("label").map { it.getString("label") }.toSet()

        internal fun isKey(v: Any?): Boolean = v is String && v.length in 1..200

        /**
         * The cast cannot fail, since isKey passing implies a String; a failed check yields null.
         */
        private fun key(o: JSONObject, field: String): String? =
            o.opt(field).takeIf(::isKey) as String?

        internal val LINE_REF = Regex("[A-Za-z0-9._-]+#[A-Za-z0-9._~-]+")

        /** `shown` read numerically; clamped 0..count. */
        internal fun shown(sol: JSONObject, count: Int): Int {
            val n = when (val v = sol.opt("shown")) {
                is Int -> v.toLong()
                is Long -> v
                // Only whole, finite doubles count.
                is Double -> if (v == floor(v) && !v.isInfinite()) v.toLong() else 0L
                else -> 0L
            }
            // For example, shown 5 over 3 rows gives 3, and shown -1 gives 0.
            return n.coerceIn(0, count.toLong()).toInt()
        }

        internal fun JSONArray?.objects(): List<JSONObject> = when (this) {
            null -> emptyList()
            else -> (0 until length()).mapNotNull(::optJSONObject)
        }

        private fun JSONArray?.strings(): Set<String> = when (this) {
            null -> emptySet()
            else -> (0 until length()).mapNotNull { opt(it) as? String }.toSet()
        }

        /** First-occurrence dedup by [field]; items without a valid key cannot be addressed. */
        internal fun JSONArray?.uniq(field: String): List<JSONObject> {
            val seen = HashSet<String>()
            // Non-object entries are dropped first; of two rows keyed "a", only the first
            // survives.
            return objects().mapNotNull { o ->
                (o.opt(field) as? String)?.takeIf(::isKey)?.let { k ->
                    if (seen.add(k)) o else null
                }
            }
        }

        private fun addLines(out: MutableSet<String>, a: JSONArray?) {
            for (line in a.objects()) addLine(out, line)
        }

        private fun addLine(out: MutableSet<String>, line: JSONObject) {
            val ref = line.opt("ref") as? String ?: return
            if (LINE_REF.matches(ref)) out.add(ref)
        }
    }
}
