/*
 * Holds the fixed Bangla strings for the session flow as compile-time constants, plus small pure
 * functions that splice arguments into sentence templates. Numeric arguments are turned into
 * strings and passed through bnDigits before concatenation, while string arguments such as
 * letters, titles and page ranges are inserted as given. Several builders clamp counts first, so
 * the text never shows a zero total or a position outside the total. Nothing is stored between
 * calls, so the functions can be called in any order, and bossEyebrow builds on eyebrow.
 */
package com.ixdevia.student.spike.session

import com.ixdevia.student.spike.ui.bnDigits

/* ─────────────────────────────────────────────────────────────
 * The student-facing Bangla copy for the session flow, kept in one
 * place so the screens don't inline their own wording.
 * ───────────────────────────────────────────────────────────── */
object SessionCopy {

    /* ── Start + context ── */
    const val READ_EYEBROW = "আগে পড়া"
    const val READ_OPEN = "বই খুলে পড়ি"
    const val READ_TOPIC = "এই টপিক বইয়ে পড়ো"
    const val READ_DONE = "পড়া হয়ে গেছে"
    const val READ_BODY_BOOK = "আগে বইয়ের এই অংশটা পড়ে নাও — তারপর প্রশ্নগুলো অনেক সহজ লাগবে। পড়া শেষে ফিরে এসে “পড়া হয়ে গেছে” চাপো।"
    const val ASSISTED_SUB = "(সাহায্যে গোনা হবে)"
    const val ASK_SUB = "(এই উত্তর সাহায্যে গোনা হবে)"

    /**
     * The section is inserted verbatim, and readMeta does no digit conversion either, so callers
     * must pass pageRange and minutes already formatted for display.
     */
    fun readTitle(section: String): String = "পড়ো: $section"
    fun readMeta(pageRange: String, minutes: String): String = "পৃষ্ঠা $pageRange · $minutes"

    /* ── Question prompts + choices ── */
    const val GUESS = "আন্দাজ"
    const val SURE = "নিশ্চিত"
    const val GUESS_DESCRIPTION = "আন্দাজ: পুরো নিশ্চিত না"
    const val SURE_DESCRIPTION = "নিশ্চিত: বই না দেখে আবার পারব"
    const val CONFIDENCE_FIRST = "এবার বলো — নিশ্চিত, না আন্দাজ?"
    const val CONFIDENCE_GROUP = "কতটা নিশ্চিত"
    const val CHOOSE_FIRST = "আগে একটা উত্তর বাছো"
    const val REVEAL = "সমাধান দেখাও"
    const val MARK_FULL = "পুরো মিলেছে"
    const val MARK_PARTIAL = "কিছুটা মিলেছে"
    const val MARK_NONE = "মেলেনি"
    const val MARK_FULL_SHORT = "পুরো"
    const val MARK_PARTIAL_SHORT = "কিছুটা"
    const val MARK_GROUP = "তোমার উত্তর বইয়ের সাথে কতটা মিলেছে"
    const val MARK_GROUP_SHORT = "কতটা মিলেছে?"
    const val GUIDE_TITLE = "কীভাবে মেলাবে"
    const val OPEN_CELL = "টাইপটা দেখো"
    const val OPEN_BOARD = "টপিক বোর্ড দেখো"
    const val SELF_ASK_CONFIDENCE = "উত্তর দেখার আগে বলো — কতটা নিশ্চিত?"
    const val SELF_SURE = "নিশ্চিত পারব"
    const val SELF_GUESS = "আন্দাজ"
    const val SELF_SHOW = "উত্তর দেখাও"
    const val SELF_SURE_DESCRIPTION = "নিশ্চিত পারব"
    const val SELF_GUESS_DESCRIPTION = "আন্দাজে লিখেছি"
    const val SELF_NEXT_PART = "পরের অংশ"
    const val SELF_WRITE = "খাতায় উত্তর লেখো, তারপর মিলিয়ে দেখো"

    /* ── SolutionCard ── */
    const val REVEAL_ANNOUNCE = "বইয়ের উত্তর দেখানো হচ্ছে"
    const val OPEN_TEACHING = "বইয়ে যেখানে শেখানো আছে"
    const val SOLUTION_NEXT = "পরের লাইন"
    const val SKIPPED_NOTE = "ঠিক আছে — না জানা কোনো ভুল না। বইয়ের উত্তরটা মন দিয়ে দেখে নাও।"
    const val SELF_SKIP_SUB = "ভুল ধরা হবে না"
    const val REPORT_ANSWER = "উত্তর ভুল মনে হচ্ছে?"
    const val NEXT_QUESTION = "পরের প্রশ্ন"
    const val NEXT_TOPIC = "পরের টপিক পড়ো"
    const val OTHER_BOOKS = "অন্য বইয়ে"

    /* ── Worked example ── */
    const val EXAMPLE_TITLE = "বইয়ের সমাধান করা উদাহরণ"
    const val EXAMPLE_BODY = "প্রতিটা লাইন মন দিয়ে দেখো — তারপর একই রকম আরেকটা তুমি করবে।"
    const val EXAMPLE_TRY = "এবার নিজে করো"
    const val EYEBROW_EXAMPLE = "একই রকম আরেকটা"

    /* ── Board + self-write ── */
    const val EXPLAIN_MORE = "আরও বুঝিয়ে বলো"
    const val SEEN_BEFORE = "আগে দেখা প্রশ্ন"
    const val ROW_KNOWN = "টাইপটা এখন “চেনা”"
    const val ROW_CAN = "টাইপটা এখন “পারি”"
    const val ROW_TOMORROW = "কাল রিভিশনে আবার আসবে"

    /* ── Session shell ── */
    const val BACK = "ফিরে যাও"
    const val CHECK = "যাচাই করো"
    const val FINISH = "শেষ করো"
    const val NOT_ON_PHONE = "এই বই ফোনে নেই · নামাও"
    const val QUIT_TITLE = "এখন থামবে?"
    const val QUIT_BODY = "যেখানে আছ সেখানে রাখা থাকবে; পরে এখান থেকেই চালিয়ে যেতে পারবে।"
    const val QUIT_CONTINUE = "চালিয়ে যাও"
    const val QUIT_STOP = "থামো"
    const val RESUMED = "আগের জায়গা থেকে চলছে"
    const val EMPTY_BODY = "এই মুহূর্তে এখানে নতুন কিছু নেই। একটু পরে আবার দেখো, বা অন্য টপিক অনুশীলন করো।"
    const val INVALID_TITLE = "সেশনটা খোলা গেল না"
    const val INVALID_BODY = "যেখান থেকে খুলেছিলে, সেখান থেকে আবার শুরু করো — যা করেছ সব জমা আছে।"
    const val PACK_MISSING_TITLE = "সেশনটা চালানো গেল না"
    const val PACK_MISSING_BODY = "এই অধ্যায়টা ফোনে আর নেই। বই ট্যাব থেকে আবার নামাও।"

    /** Spoken progress; [current] is clamped into 1..[total]. */
    fun progressSpoken(current: Int, total: Int, extra: Int = 0): String {
        // Raising the total to at least 1 keeps the range 1..safeTotal non-empty, because coerceIn
        // throws when its minimum exceeds its maximum. For example, current 0 with total 0 reads
        // as position 1 of 1, and current 7 with total 5 reads as position 5 of 5.
        val safeTotal = total.coerceAtLeast(1)
        // The extra clause is appended only when extra is positive, so zero or negative values add
        // nothing.
        return bnDigits(safeTotal.toString()) + "টির মধ্যে " +
            bnDigits(current.coerceIn(1, safeTotal).toString()) + " নম্বর" +
            (if (extra > 0) ", আরও " + bnDigits(extra.toString()) + "টি অতিরিক্ত" else "")
    }

    /**
     * Both counts are raised to at least 1, so zero remaining items or minutes still read as one.
     * Neither count has an upper bound.
     */
    fun lateRemaining(left: Int, minutes: Int): String =
        "আর " + bnDigits(left.coerceAtLeast(1).toString()) + "টি · প্রায় " +
            bnDigits(minutes.coerceAtLeast(1).toString()) + " মিনিট"

    /** Eyebrow line: mode, total and the current position clamped into 1..total. */
    fun eyebrow(mode: String, total: Int, current: Int, extra: Int = 0): String =
        mode + " · " + bnDigits(total.coerceAtLeast(1).toString()) + "টির " +
            bnDigits(current.coerceIn(1, total.coerceAtLeast(1)).toString()) +
            (if (extra > 0) " · +" + bnDigits(extra.toString()) + " অতিরিক্ত" else "")

    // ============================================================
    // Hint cascade
    // ============================================================
    const val HINT_TAKE = "হিন্ট নাও"
    const val HINT_SOLUTION = "বইয়ের সমাধান কার্ডে দেখানো হলো"

    /**
     * When next is 1 or less, this returns the same text as HINT_TAKE. Otherwise it shows
     * next/total unclamped, so next 2 with total 3 reads 2/3, and nothing stops next from
     * exceeding total.
     */
    fun hintLink(next: Int, total: Int): String =
        if (next <= 1) "হিন্ট নাও"
        else "আরেকটা হিন্ট (" + bnDigits(next.toString()) + "/" + bnDigits(total.toString()) + ")"

    // ============================================================
    // Wrong-verdict copy
    // ============================================================
    const val FIX_CELLS = "ঐ টাইপগুলো ঠিক করি"
    const val HINT_ITEM = "বইয়ে যেখানে এটা শেখানো আছে, সেখানটা আরেকবার দেখে নাও"

    /** Cell letter with its optional title. */
    fun openCellDescription(letter: String, title: String?): String =
        "অংশ $letter-এর টাইপ দেখো" + (title?.let { ": $it" } ?: "")

    /** Part label ("অংশ <letter>"). */
    fun partTitle(letter: String): String = "অংশ $letter"

    /** Self-write part label. */
    fun selfWritePart(letter: String): String = "অংশ $letter খাতায় লেখো"

    /** Boss per-part MARK sentence + its short form. */
    fun markGroupPart(letter: String): String =
        "অংশ $letter: তোমার উত্তর বইয়ের সাথে কতটা মিলেছে"
    /**
     * This is the short form of markGroupPart, with the letter inserted the same way.
     */
    fun markGroupShortPart(letter: String): String =
        "অংশ $letter: কতটা মিলেছে?"

    /** Reminder of the confidence given before the answer was shown. */
    fun saidBefore(sure: Boolean): String =
        "উত্তর দেখার আগে বলেছিলে: " +
            (if (sure) "নিশ্চিত পারব" else "আন্দাজ")

    /** Hint cascade per-step subject line + the step ordinal title. */
    fun hintSubtopic(title: String): String = "এই প্রশ্নটা “$title” অংশের"
    fun hintItemPlace(book: String, page: String): String = "$book, পৃষ্ঠা $page"
    /**
     * Only the step number goes through bnDigits. In hintItemPlace above, the page is inserted as
     * passed.
     */
    fun hintStep(step: Int): String = "হিন্ট ${bnDigits(step.toString())}"

    /* ── Feedback ── */
    const val HINT_ITEM_OPEN = "বইয়ে দেখো"
    const val FB_RIGHT = "সাবাশ! সঠিক উত্তর!"
    const val FB_RIGHT_HELPED = "সঠিক উত্তর · সাহায্যে"
    const val FB_RIGHT_GUESS = "সঠিক উত্তর · আন্দাজে"
    const val FB_SELF_CHECK = "নিজে মিলিয়ে নাও"
    const val FB_ALMOST = "প্রায় হয়েছিল"

    /**
     * The result equals fbShown(FB_ALMOST, label), because the verdict text is written inline
     * here.
     */
    fun fbAlmost(label: String): String = "প্রায় হয়েছিল · সঠিক উত্তর ($label)"
    fun fbShown(verdict: String, label: String): String = "$verdict · সঠিক উত্তর ($label)"

    /** Self-check feedback; the book's answer is appended only when there is one. */
    fun fbSelfCheck(label: String?): String =
        if (!label.isNullOrBlank()) "নিজে মিলিয়ে নাও · বইয়ের উত্তর ($label)"
        else "নিজে মিলিয়ে নাও"

    /* ── Per-part verdicts ── */
    const val PART_CORRECT = "ঠিক"
    const val PART_FOLLOW_THROUGH = "আগের মান ধরে ঠিক"
    const val PART_GUESS = "আন্দাজে"
    const val PART_GUESSED_RIGHT = "আন্দাজে ঠিক"
    const val PART_NOT_YET = "এখনো না"
    const val PART_SHOWING = "নিচে দেখানো হচ্ছে"
    const val PART_SKIPPED = "জানি না"
    const val PART_SURE = "নিশ্চিত"

    /* ── Boss challenge ── */
    const val BOSS_RESULT = "বস চ্যালেঞ্জের ফলাফল"
    const val BOSS_ANSWERS_LATER = "সব অংশ লেখা হলে বইয়ের উত্তর একসাথে দেখাবে"
    const val ANOTHER_BOSS = "আরেকটা বস চ্যালেঞ্জ"

    /**
     * The part count becomes the total and the part index becomes the current position, so the
     * index is clamped into 1..parts. Extra keeps its default of 0, so no extra tail is added.
     */
    fun bossEyebrow(letter: String, parts: Int, part: Int): String =
        eyebrow("বস চ্যালেঞ্জ · অংশ $letter", parts, part)

    /* ── Summary ── */
    const val SUMMARY_PERFECT = "বুলস আই! পারফেক্ট!"
    const val SUMMARY_GOOD = "সাবাশ! ভালো হয়েছে"
    const val SUMMARY_KEEP_GOING = "চেষ্টা চলুক!"
    const val SUMMARY_BACK_TO_BOOK = "বইয়ে ফিরে যাও"
    const val SUMMARY_DONE_NIGHT = "আজকে এটুকুই · শুভ রাত্রি"

    /**
     * Only the "/total" suffix is produced here, and the caller must place the number of right
     * answers in front of it.
     */
    fun scoreOf(total: Int): String = "/" + bnDigits(total.toString()) + " ঠিক"
    /**
     * Neither argument is clamped, so right can exceed total or be negative in the spoken text.
     */
    fun scoreSpoken(right: Int, total: Int): String =
        bnDigits(total.toString()) + "টির মধ্যে " + bnDigits(right.toString()) + "টি ঠিক"
    /**
     * Unlike the progress builders, recheckTomorrow and moreRows do not clamp, so zero or negative
     * counts are shown as given.
     */
    fun recheckTomorrow(n: Int): String = bnDigits(n.toString()) + "টি প্রশ্ন"
    fun moreRows(n: Int): String = "আরও " + bnDigits(n.toString()) + "টি"

    const val AI_OFFLINE = "AI এখন বন্ধ · পরে প্রশ্ন করা যাবে"

    /** Affordance labels. */
    const val ASK = "প্রশ্ন করো"
    const val CLOSE = "বন্ধ করো"
    const val OK = "ঠিক আছে"
    const val CONTINUE = "পরেরটা"
    const val BACK_TO_BOARD = "বোর্ডে ফিরে যাও"
    /** Hit and spoken strings. */
    const val TO_SEAL = "টপিক আয়ত্ত করতে চলো!"
    const val HIT_KNOWN = "এই টাইপ চেনা হলো"
    const val HIT_KNOWN_SPOKEN = "ঠিক। এই টাইপ চেনা হলো।"
    const val HIT_MASTERED = "লক্ষ্যভেদ!"
    const val HIT_MASTERED_META = "লক্ষ্যভেদ! এই টাইপ এখন তুমি পারো"
    const val HIT_MASTERED_SPOKEN = "লক্ষ্যভেদ! এই টাইপ এখন তুমি পারো।"
    const val HIT_REMASTERED_SPOKEN = "লক্ষ্যভেদ! এই টাইপ আবার তুমি পারো।"
    const val HIT_NOT_COUNTED = "বোর্ডে গোনা হয়নি"
}
