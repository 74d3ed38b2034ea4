package com.ixdevia.student.spike.ask

import com.ixdevia.student.spike.learn.bookdata.LineRef

/**
 * Rules for the Ask tab's "others asked" layer: which view a selection
 * reduces to (or none), whether the student's own-question row shows, and
 * the mask-token walk over a text.
 */
object OthersAskedRules {

    /** Recent questions shown at most. */
    const val MAX_RECENT = 3

    /** Verified FAQs shown at most. */
    const val MAX_FAQS = 3

    /**
     * The view a selection reduces to, or `null`.
     *
     * `null` when there are no insights, no refs, no line with a count of at
     * least one, or nothing at all to show.
     */
    fun view(
        insights: ChapterInsights?,
        refs: List<LineRef>,
        questionLine: Boolean,
    ): OthersView? {
        // A selection with no insights or no refs shows nothing; the own-question row hides as
        // well, since it needs a view.
        if (insights == null || refs.isEmpty()) return null
        // The insight lines of the selected refs; refs without one are skipped.
        val lines = refs.mapNotNull { insights.line(it.pageId, it.lineKey) }
        // Null here means no selected ref resolved to an insight line.
        val n = lines.maxOfOrNull { it.n } ?: return null
        if (n < 1) return null
        val anyMine = lines.any { it.self }
        // Others' count: each line's count without the student's own question, the largest wins.
        val others = lines.maxOf { it.n - if (it.self) 1 else 0 }.coerceAtLeast(0)
        // A FAQ linked to several selected lines is listed once.
        val faqIds = lines.flatMap { it.faqs }.distinct()
        // Ids missing from insights.faqs are dropped. Ties on count go to the newest approval, and
        // a missing approvedAt sorts as oldest.
        val faqs = faqIds.mapNotNull { insights.faqs[it] }
            .sortedWith(compareByDescending<InsightFaq> { it.n }.thenByDescending { it.approvedAt ?: 0L })
            .take(MAX_FAQS)
        // Sorting newest first before distinctBy keeps the latest copy of each normalised
        // question. Taking three afterwards gives up to three distinct questions.
        val recent = lines.flatMap { it.recent }
            .sortedByDescending { it.at }
            .distinctBy { AskThreadRules.norm(it.q) }
            .take(MAX_RECENT)
        // If only the student asked and there are no FAQs or recent questions, nothing is shown.
        if (others == 0 && faqs.isEmpty() && recent.isEmpty()) return null
        val days = insights.days
        val head = when {
            // Only the student has asked here, so the head carries no count.
            anyMine && others == 0 ->
                if (refs.size > 1) AskInsightsCopy.headSeveralOnlyYou(days)
                else if (questionLine) AskInsightsCopy.headQuestionOnlyYou(days)
                else AskInsightsCopy.headLineOnlyYou(days)
            anyMine ->
                if (refs.size > 1) AskInsightsCopy.headSeveralWithYou(days, n)
                else if (questionLine) AskInsightsCopy.headQuestionWithYou(days, n)
                else AskInsightsCopy.headLineWithYou(days, n)
            else ->
                if (refs.size > 1) AskInsightsCopy.headSeveral(days, n)
                else if (questionLine) AskInsightsCopy.headQuestion(days, n)
                else AskInsightsCopy.headLine(days, n)
        }
        // Branch order matters: with no FAQs, the "no verified answer" line wins even when others
        // is zero.
        val sub = when {
            faqs.isEmpty() ->
                "যাচাই করা উত্তর এখনো তৈরি হয়নি · নিজে জিজ্ঞেস করো"
            others == 0 ->
                "যাচাই করা উত্তর আছে · খুলে দেখো"
            faqs.size >= 2 ->
                "তুমি একা নও · সবচেয়ে বেশি এসেছে এই প্রশ্নগুলো, উত্তর শিক্ষক যাচাই করেছেন"
            else ->
                "তুমি একা নও · সবচেয়ে বেশি এসেছে এই প্রশ্নটা, উত্তর শিক্ষক যাচাই করেছেন"
        }
        return OthersView(head, sub, n, faqs, recent)
    }

    /** The own-question row: shown only when there is a view and [hasAlap] is false. */
    fun ownRow(view: OthersView?, hasAlap: Boolean): Pair<String, String>? =
        if (view == null || hasAlap) null
        else "নিজের প্রশ্ন করো" to "লিখে পাঠাও, বইয়ের লাইন পড়ে AI উত্তর দেবে"

    /**
     * Walk [text] for masks. One pass, earliest match wins; the result is
     * strings and [Mask] tokens interleaved, in order.
     */
    fun parts(text: String): List<Any> {
        val out = mutableListOf<Any>()
        var i = 0
        while (i < text.length) {
            // No token is a prefix of another, so at most one mask can match at a given index.
            val hit = Mask.values()
                .mapNotNull { m -> text.indexOf(m.token, i).takeIf { it >= 0 }?.to(m) }
                .minByOrNull { it.first }
            if (hit == null) {
                out += text.substring(i)
                break
            }
            // Adjacent masks add no empty strings between them.
            if (hit.first > i) out += text.substring(i, hit.first)
            out += hit.second
            // Resuming after the token keeps a mask from being matched twice; empty text yields an
            // empty list.
            i = hit.first + hit.second.token.length
        }
        return out
    }

    /** The spoken/plain form, derived from [parts]. */
    fun spoken(text: String): String =
        parts(text).joinToString("") { if (it is Mask) it.label else it as String }

    enum class Mask(val token: String, val label: String) {
        Name("[নাম]", "নাম লুকানো"),
        Phone("[ফোন]", "ফোন নম্বর লুকানো"),
        Email("[ইমেইল]", "ইমেইল লুকানো"),
        Link("[লিংক]", "লিংক লুকানো"),
        Number("[নম্বর]", "নম্বর লুকানো"),
    }
}
