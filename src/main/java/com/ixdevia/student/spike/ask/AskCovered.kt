/*
 * Checks whether chat messages already state the numeric and angle facts of textbook questions,
 * then builds a capped plan of questions to show. signature turns a question stem into values and
 * short display tokens. hit checks those values against the joined messages. plan ranks the
 * focused, already-hit and on-screen questions and trims their answer lines through answerRefs and
 * keyOption. flags reuses hit on a single chip's text, and the object keeps no state between
 * calls.
 */
package com.ixdevia.student.spike.ask

import com.ixdevia.student.spike.learn.book.AskCoveredQuestion
import com.ixdevia.student.spike.learn.bookdata.LineRef
import kotlin.math.abs
import kotlin.math.floor
import kotlin.text.Regex

object AskCovered {
    const val MAX_ITEMS: Int = 6
    const val MAX_SIG: Int = 8
    const val MAX_ANSWER_PAGES: Int = 2
    const val MAX_ANSWER_KEYS: Int = 12
    const val MAX_OPTION_KEYS: Int = 4
    const val MAX_TOKEN: Int = 16

    // Angle facts (0 / 90 / 180 degrees).
    private val RIGHT_ANGLE: Regex = Regex("সমকোণ|লম্বভাবে|লম্ব ভাবে|পরস্পর লম্ব")
    private val SAME_WAY: Regex = Regex("একই দিকে|সমমুখী")
    private val OPPOSITE: Regex = Regex("বিপরীত দিকে|উল্টো দিকে|উল্টা দিকে|বিপরীতমুখী")
    /**
     * EQUAL adds no angle; it only sets the equal flag in signature, which hit counts as one extra
     * compared fact.
     */
    private val EQUAL: Regex = Regex("সমান মানের|দুটি সমান|দুইটি সমান|সমান বল|সমান মান|সমমানের")

    /**
     * Each matching pattern adds its angle once, in a fixed 90, 0, 180 order, whatever order the
     * phrases appear in.
     */
    fun angles(text: String): List<Double> {
        val out = mutableListOf<Double>()
        if (RIGHT_ANGLE.containsMatchIn(text)) out += 90.0
        if (SAME_WAY.containsMatchIn(text)) out += 0.0
        if (OPPOSITE.containsMatchIn(text)) out += 180.0
        return out
    }

    /** Comparison signature, or null when the text has no numbers or angle facts. */
    fun signature(text: String): AskSig? {
        val nums: List<AskNumbers.Num> = AskNumbers.extract(text)
        // Phrase angles already written as an explicit degree number are dropped, so the same
        // angle yields one token, not two.
        val angleVals: List<Double> = angles(text).filter { a ->
            nums.none { abs(it.value - a) < 1e-9 && it.unit == "°" }
        }
        if (nums.isEmpty() && angleVals.isEmpty()) return null
        val values: List<Double> = (nums.map { it.value } + angleVals).distinct()
        val tokens: List<String> = (
            nums.map { token(it) } +
                angleVals.map { token(AskNumbers.Num(it, "°")) }
            )
            .distinct()
            .filter { it.length <= MAX_TOKEN }
            .take(MAX_SIG)
        return AskSig(values, tokens, EQUAL.containsMatchIn(text))
    }

    fun token(n: AskNumbers.Num): String {
        // Whole numbers under 1e9 print without a decimal: 5.0 with unit N gives "5 N", 2.5 gives
        // "2.5 N", and 90 degrees gives "90°".
        val v = if (n.value == floor(n.value) && abs(n.value) < 1e9) {
            n.value.toLong().toString()
        } else {
            n.value.toString()
        }
        val u = n.unit
        return when {
            u == null -> v
            u == "°" -> "$v°"
            else -> "$v $u"
        }
    }

    /** Recall test over all messages. Requires 2+ compared facts. */
    fun hit(sig: AskSig, messages: List<String>): Boolean {
        // A single value is not enough, but one value plus the equal flag passes: values [5.0]
        // with equal counts as 2.
        if (sig.values.size + (if (sig.equal) 1 else 0) < 2) return false
        val joined = messages.joinToString(" ")
        val present: List<Double> = AskNumbers.extract(joined).map { it.value } + angles(joined)
        // Each signature value must appear somewhere in the joined messages within 1e-9, in any
        // message and with any unit.
        if (!sig.values.all { v -> present.any { abs(it - v) < 1e-9 } }) return false
        // Without the equal word, equality is inferred when any exact value occurs at least twice,
        // such as two extracted 5s.
        if (sig.equal && !joined.contains("সমান")) {
            return present.groupingBy { it }.eachCount().values.any { it >= 2 }
        }
        return true
    }

    /** Builds the covered-question plan. */
    fun plan(
        questions: List<AskCoveredQuestion>,
        text: (List<LineRef>) -> String,
        focusItem: String?,
        focusPages: Set<String>,
        messages: List<String>,
        pageLines: (List<LineRef>) -> List<AskAiPageLines>,
    ): AskCoveredPlan {
        if (questions.isEmpty()) return AskCoveredPlan.NONE
        val allRefs: Set<LineRef> = questions.flatMapTo(mutableSetOf()) { it.allAnswer }
        // Questions sharing a canonical id keep the last one's signature.
        val sigByItem: Map<String, AskSig?> = questions.associateTo(HashMap()) {
            it.canonicalQuestionId to signature(text(it.stem))
        }
        val coveredSet: Set<String> = questions
            .filter { sigByItem[it.canonicalQuestionId]?.let { s -> hit(s, messages) } == true }
            .map { it.canonicalQuestionId }
            .toSet()

        // Questions with neither answer lines nor a key are never ranked.
        val withAnswer = questions.filter { it.answer.isNotEmpty() || it.key != null }
        val focused = withAnswer.filter { it.canonicalQuestionId == focusItem }
        val inLedger = withAnswer.filter { it.canonicalQuestionId in coveredSet }
        val onScreen = withAnswer.filter { q ->
            q.stem.any { ref -> ref.pageId in focusPages }
        }
        // The order is focused, then hit, then on screen; distinctBy keeps the first occurrence,
        // so each question keeps its highest rank.
        val ranked = (focused + inLedger + onScreen)
            .distinctBy { it.canonicalQuestionId }
            .take(MAX_ITEMS)

        val ids = mutableMapOf<String, String>()
        val items: List<AskCoveredItem> = ranked.mapIndexed { index, q ->
            val cid = "c${index + 1}"
            ids[cid] = q.canonicalQuestionId
            AskCoveredItem(
                id = cid,
                bookId = q.bookId,
                kind = q.kind,
                focus = q.canonicalQuestionId == focusItem,
                hit = q.canonicalQuestionId in coveredSet,
                sig = sigByItem[q.canonicalQuestionId]?.tokens ?: emptyList(),
                answer = pageLines(answerRefs(q.answer)),
                key = q.key,
                keyOption = keyOption(q.keyOption)?.let { pageLines(it).firstOrNull() },
                appChecks = q.checkable,
            )
        }
        val sessionIds: Set<String> = ranked
            .filter { it.session }
            .map { it.canonicalQuestionId }
            .toSet()
        // allRefs and the signature list cover every question, while items and sessionIds cover
        // only the ranked ones.
        return AskCoveredPlan(items, allRefs, ids, coveredSet, sessionIds, sigByItem.values.filterNotNull())
    }

    /** Distinct refs on the first ref's page, at most MAX_OPTION_KEYS; null when there are no refs. */
    fun keyOption(refs: List<LineRef>): List<LineRef>? {
        // Refs on any later page are ignored.
        val firstPage = refs.firstOrNull()?.pageId ?: return null
        return refs
            .filter { it.pageId == firstPage }
            .distinct()
            .take(MAX_OPTION_KEYS)
    }

    /** Distinct answer refs from at most MAX_ANSWER_PAGES pages, at most MAX_ANSWER_KEYS in total. */
    fun answerRefs(refs: List<LineRef>): List<LineRef> {
        val out = mutableListOf<LineRef>()
        val pages = linkedSetOf<String>()
        for (ref in refs.distinct()) {
            // Refs from a third page are skipped, but the scan continues: pages A, B, C, A keep A,
            // B, A.
            if (ref.pageId !in pages && pages.size >= MAX_ANSWER_PAGES) continue
            pages += ref.pageId
            out += ref
            if (out.size >= MAX_ANSWER_KEYS) break
        }
        return out
    }

    /**
     * True when the chip alone hits any of the signatures.
     */
    fun flags(chip: String, sigs: Collection<AskSig>): Boolean =
        sigs.any { hit(it, listOf(chip)) }
}
