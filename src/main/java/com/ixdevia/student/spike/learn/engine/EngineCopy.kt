/*
 * Holds fixed Bangla display strings for the engine's modes, verdicts, summary rows and book, boss
 * and scout screens, and builds the remaining strings from numbers. Each number passes through
 * bnDigits before it is placed in text. XP parts are added only when the amount is positive, and
 * they are joined with non-breaking spaces. milestone and advice each turn one case of a Milestone
 * kind or NegativeAdvice into a sentence. The object keeps no state, so the helpers can be called
 * in any order.
 */
package com.ixdevia.student.spike.learn.engine

import com.ixdevia.student.spike.learn.expr.NumberFormat
import com.ixdevia.student.spike.learn.text.bnDigits

/**
 * Bangla UI copy used by the learning engine, with a few formatting helpers
 * for counts, XP, milestones and negative-marking advice.
 */
object EngineCopy {
    const val MODE_PRACTICE = "অনুশীলন"
    const val MODE_MIXED = "মিশ্র অনুশীলন"
    const val MODE_FILL = "ফাঁক ভরাট"
    const val MODE_ILLUSTRATION = "বইয়ের এই লাইনের মতো একটা অনুশীলন"
    const val MODE_BOSS = "বস চ্যালেঞ্জ"
    const val MODE_REVIEW = "রিভিশন"
    const val MODE_QUICKCHECK = "ঝাঁঝরা করো"
    const val MODE_SCOUT = "যাচাই রাউন্ড"

    const val NEXT = "পরেরটা"
    const val SKIP_BOSS = "এই অংশ পারছি না"
    const val SKIP = "জানি না"
    const val NO_PENALTY = "নেগেটিভ মার্কিং না থাকলে কোনো প্রশ্ন ফাঁকা রেখো না — আন্দাজেও লাভ ছাড়া ক্ষতি নেই।"
    const val PAGE_PREFIX = "পৃষ্ঠা "

    const val VERDICT_RIGHT = "ঠিক"
    const val VERDICT_ASSISTED = "ঠিক · সাহায্যে"
    const val VERDICT_GUESS = "ঠিক · আন্দাজে"
    const val VERDICT_WRONG = "ভুল"
    const val VERDICT_SKIP = "দেখে নাও"
    const val VERDICT_SKIP_SCOUT = "ফাঁক রাখলাম"

    const val ROW_SURE = "ঠিক (নিশ্চিত)"
    const val ROW_ASSISTED = "সাহায্যে ঠিক"
    const val ROW_GUESS = "ঠিক (আন্দাজে)"
    const val ROW_WRONG = "এখনো না"
    const val ROW_CLOSED = "এখন পারো"
    const val ROW_SKIPPED = "জানি না"
    const val ROW_REPAIR = "রিভিশন লাগবে"
    const val ROW_TRAPS = "চেনা ভুল এড়িয়েছ"

    const val SUMMARY_SESSION = "এই সেশন শেষ!"
    const val SUMMARY_QUICKCHECK = "ঝাঁঝরা করা শেষ!"
    const val WORKED_TRY = "এবার নিজে করো"
    const val PRAISE_EFFORT = "প্রতিটা প্রশ্নে মন দিয়ে চেষ্টা করেছ — এটাই আসল অনুশীলন।"
    const val PRAISE_RECOVERY = "ভুল থেকে ঠিকটায় গিয়েছ — এভাবেই শেখা মাথায় বসে।"
    const val PRAISE_HINT = "হিন্ট নিয়ে পরেরটা নিজে করেছ — এটাই ঠিক কৌশল।"

    const val EXAM_PRACTICE_ONLY = "আগে দেখা উদ্দীপক — অনুশীলন"

    const val BOOK_BOSS_TITLE = "বস চ্যালেঞ্জ"
    const val BOOK_BOSS_BODY = "বস চ্যালেঞ্জ: বইয়ের একটা পূর্ণ সৃজনশীল প্রশ্ন · প্রতিটি অংশ খাতায় লেখো"
    const val BOOK_BOSS_SEEN = "আগে দেখা বস চ্যালেঞ্জ · অনুশীলন"
    const val BOOK_EXAM_NO_CQ = "না-দেখা পূর্ণ সৃজনশীল প্রশ্ন নেই"
    const val BOOK_MOCK_CAPPED = "বোর্ডের জন্য কিছু প্রশ্ন রেখে দেওয়া হলো"
    const val BOOK_EXAM_NO_MCQ = "তোমার বইগুলোতে অ্যাপ নিজে মেলাতে পারে এমন MCQ এখনো নেই"
    const val BOOK_EXAM_WRITTEN_DISABLED = "বইয়ের উত্তর এখনো অ্যাপ নিজে মেলাতে পারে না"
    const val BOOK_PRACTICE_RULE = "অনুশীলনের নিয়ম"
    const val BOOK_NOTHING_TO_SERVE = "এখন করার মতো নতুন প্রশ্ন নেই — বোর্ডের জন্য প্রশ্নগুলো রাখা আছে"
    const val BOOK_PRESTART_LINE = "এখানে দেখা প্রশ্ন ১৪ দিন বোর্ডে নতুন হিসেবে আসবে না"
    const val BOOK_QUICKCHECK_HELD = "এই অংশের প্রশ্নগুলো বোর্ডের জন্য রাখা আছে"
    const val BOOK_QUICKCHECK_EMPTY = "এই অংশের ছাপা প্রশ্ন বইগুলোতে পাওয়া যায়নি"

    const val BOSS_TITLE = "বস চ্যালেঞ্জ"
    const val BOSS_CTA = "শুরু করো"
    const val BOSS_GUESSED = "সব অংশ ঠিক হয়েছে! শুধু কিছু অংশ আন্দাজে ছিল — নিশ্চিত হয়ে আরেকবার দিলেই পাস।"
    const val BOSS_FAILED = "এখনো না — কিন্তু দেখো কোথায় আটকেছিলে:"
    const val SCOUT_TITLE = "যাচাই রাউন্ড"
    const val SCOUT_BODY = "যা পারো তাতে সময় নষ্ট করব না, বাকিগুলো দিয়েই শুরু। না পড়া থাকলেও একবার ভেবে দেখো — ভুল হলে কোনো ক্ষতি নেই।"
    const val SCOUT_CTA = "চলো দেখি"

    /**
     * The non-breaking space keeps the number and "XP" on the same line when text wraps. The plus
     * sign is added as a literal, whatever the sign of amount.
     */
    fun xp(amount: Int) = "+${bnDigits(amount.toString())}\u00A0XP"
    /**
     * The XP tail is left off when xp is zero or less. For example, bossPassed(0) returns only the
     * headline.
     */
    fun bossPassed(xp: Int): String =
        "বুলস আই! বস চ্যালেঞ্জ জিতেছ" + (if (xp > 0) "\u00A0·\u00A0" + xp(xp) else "")
    fun summaryScout(n: Int) =
        "যাচাই রাউন্ড শেষ — ${bnDigits(n.toString())}টি ফাঁক চিহ্নিত"
    /**
     * The count is always shown; " · " and the XP part follow only when xp > 0.
     */
    fun countXp(n: Int, xp: Int): String {
        val base = bnDigits(n.toString())
        return if (xp > 0) "$base · ${xp(xp)}" else base
    }
    /**
     * Returns null when both counts are zero or less, so callers can hide the line. For example,
     * started=2 and closed=0 gives only the first part, with no separator.
     */
    fun progressLine(started: Int, closed: Int): String? {
        val parts = listOfNotNull(
            started.takeIf { it > 0 }?.let { bnDigits(it.toString()) + "টা টাইপ চেনা হলো" },
            closed.takeIf { it > 0 }?.let { bnDigits(it.toString()) + "টা টাইপ এখন পারো" },
        )
        return parts.takeIf { it.isNotEmpty() }?.joinToString(" · ")
    }
    /**
     * The when has no else branch, so adding a MilestoneKind constant stops compilation until a
     * branch for it is written here.
     */
    fun milestone(
        m: Milestone,
        patternTitle: String?,
    ): String {
        val xpSuffix = if (m.xp > 0) "\u00A0" + xp(m.xp) else ""
        return when (m.kind) {
            // This is the only branch that shows the pattern title, and only when the title is
            // non-blank. Its XP uses the NBSP·NBSP separator, not xpSuffix.
            MilestoneKind.CELL_CLOSED ->
                "লক্ষ্যভেদ! এই টাইপ এখন তুমি পারো" +
                    (patternTitle?.takeIf { it.isNotBlank() }?.let { " · $it" } ?: "") +
                    (if (m.xp > 0) "\u00A0·\u00A0" + xp(m.xp) else "")
            MilestoneKind.CELL_RECLOSED ->
                "লক্ষ্যভেদ! এই টাইপ আবার তুমি পারো$xpSuffix"
            // This branch ignores m.xp, so a reopen never shows XP.
            MilestoneKind.CELL_REOPENED -> "রিভিশন লাগবে — অর্জন মুছে যায়নি"
            MilestoneKind.TRAP_CAUGHT -> "চেনা ভুলটা এবার এড়িয়ে গেছ!$xpSuffix"
            MilestoneKind.SEALED -> "টপিক আয়ত্ত!$xpSuffix"
            // Delegates so the boss text stays the same as the one bossPassed builds elsewhere.
            MilestoneKind.BOSS_PASSED -> bossPassed(m.xp)
            MilestoneKind.REVIEW_DONE -> "রিভিশন শেষ!$xpSuffix"
        }
    }

    // ── Negative-marking advice copy ─────────────
    fun percent(x: Double): String {
        // Rounds half up to a whole percentage.
        val pct = kotlin.math.floor(x * 100 + 0.5).toInt()
        return bnDigits(pct.toString())
    }

    /**
     * The plus sign is also added to values within 0.005 of zero, such as -0.003. Other negatives
     * are returned with the body exactly as fmt produces it.
     */
    fun signed(x: Double): String {
        val body = NumberFormat.fmt(x, 2, true)
        return if (x >= 0 || kotlin.math.abs(x) < 0.005) "+$body" else body
    }

    /** Plain-Bangla advice on whether guessing pays off under negative marking. */
    fun advice(
        a: NegativeAdvice,
        penalty: Double,
    ): String {
        // Formatted before the when, but only the Worth text uses it.
        val drop = NumberFormat.fmt(penalty, null, true)
        // There is no else branch, so every NegativeAdvice subtype needs a case here.
        return when (a) {
            is NegativeAdvice.NoPenalty ->
                "নেগেটিভ মার্কিং না থাকলে কোনো প্রশ্ন ফাঁকা রেখো না — আন্দাজেও লাভ ছাড়া ক্ষতি নেই।"
            is NegativeAdvice.NeedMore ->
                "নেগেটিভ মার্কিংয়ে আন্দাজ করা তোমার জন্য লাভজনক কি না, তা বলতে আরও ${bnDigits(a.missing.toString())}টি আন্দাজের উত্তর লাগবে।"
            is NegativeAdvice.Worth ->
                "তোমার আন্দাজে দেওয়া উত্তর ঠিক হয়েছে ${percent(a.p)}% (${bnDigits(a.c.toString())}/${bnDigits(a.n.toString())})। " +
                    "ভুলে −$drop হলে সমান-সমান সীমা ${percent(a.breakEven)}%। " +
                    "এখন পর্যন্ত তুমি এই সীমার উপরে — তাই যেসব প্রশ্নে কিছুটা ধারণা আছে, সেখানে উত্তর দেওয়া গড়ে লাভ দিয়েছে " +
                    "(প্রতি আন্দাজে গড়ে ${signed(a.ev)})। একদম অচেনা প্রশ্নে এই হিসাব খাটে না।"
            is NegativeAdvice.NotWorth ->
                "তোমার আন্দাজে দেওয়া উত্তর ঠিক হয়েছে ${percent(a.p)}% — সীমা ${percent(a.breakEven)}%-এর নিচে। " +
                    "এখন পর্যন্ত আন্দাজে নম্বর কমেছে (প্রতি আন্দাজে গড়ে ${signed(a.ev)}), তাই নিশ্চিত না হলে ছেড়ে দেওয়াই তোমার জন্য ভালো।"
            is NegativeAdvice.Unclear ->
                "তোমার আন্দাজের হার সীমার (${percent(a.breakEven)}%) কাছাকাছি — এখনো পরিষ্কার বলা যাচ্ছে না। আরও কয়েকটা মডেল টেস্ট দিলে বোঝা যাবে।"
        }
    }
}
