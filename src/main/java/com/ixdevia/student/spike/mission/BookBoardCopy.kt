/*
 * Holds the Bengali wording for the book-progress board: fixed labels as constants, plus small
 * formatters that put counts into sentences. Every count goes through bengaliDigits, which hands
 * the Int's text to bnDigits, so all count formatting shares one path. BOSS_READY_RULE_LIST and
 * HELP_STEPS are getters, so each read builds a new list. stateLabel links BoardCellState to the
 * four STATE_ labels, and HELP_STEPS repeats those same four texts as literals, so an edit to one
 * must be copied to the other.
 */
package com.ixdevia.student.spike.mission

import com.ixdevia.student.spike.ui.board.BoardCellState
import com.ixdevia.student.spike.ui.bnDigits

object BookBoardCopy {
    /**
     * Derived from BOSS_READY_RULES on each read: the trailing danda is removed, the text is split
     * on " · " and each piece is trimmed. For example, "A · B।" gives ["A", "B"]. The separator
     * must keep its spaces on both sides in BOSS_READY_RULES, or two rules merge into one item.
     */
    val BOSS_READY_RULE_LIST: List<String>
        get() = BOSS_READY_RULES.removeSuffix("।").split(" · ").map { it.trim() }

    /**
     * These three codes each have their own branch in reason(), so a code added here needs a
     * matching branch there. Otherwise it falls through to the generic else text.
     */
    val ANSWER_REASONS = setOf("no-printed-answer", "key-unverified", "answer-conflict")

    /**
     * The first element of each pair is typed out again rather than taken from STATE_NEW,
     * STATE_LEARNING, STATE_MASTERED and STATE_DUE. The pairs run in the same order as
     * stateLabel's cases: Empty, Scratch, Closed, Reopened.
     */
    val HELP_STEPS: List<Pair<String, String>>
        get() = listOf(
            "অনুশীলন বাকি" to "এই ধরনের প্রশ্নে দক্ষতা এখনো যাচাই হয়নি।",
            "অনুশীলন চলছে" to "ঠিক উত্তর দিয়েছ; আলাদা আরেক দিনে আবার যাচাই হবে।",
            "আয়ত্ত হয়েছে" to "আলাদা দিনে সাহায্য ছাড়া ঠিক করতে পেরেছ।",
            "রিভিশন প্রয়োজন" to "আবার অনুশীলনের সময় হয়েছে; আগের অর্জন থাকে।",
        )

    /**
     * Each NOW_ variant below is NOW followed by " · " and a mode name, so changing NOW alone
     * leaves the variants unchanged.
     */
    const val NOW = "এখন"
    const val NOW_SCOUT = "এখন · যাচাই রাউন্ড"
    const val NOW_NEW = "এখন · নতুন ধরন"
    const val NOW_MIXED = "এখন · মিশ্র অনুশীলন"
    const val NOW_REVIEW = "এখন · রিভিশন"
    const val NOW_BOSS = "এখন · টপিক যাচাই"

    const val HERO_BOSS_TITLE = "বইয়ের একটা পূর্ণ সৃজনশীল প্রশ্ন"
    const val HERO_BOSS_META = "হিন্ট নেই, সময়ের চাপ নেই · চার অংশ খাতায় লিখে বইয়ের উত্তরের সাথে মেলাও"
    const val HERO_WAIT_TITLE = "আজকের মতো হয়ে গেছে"
    const val HERO_NO_LOOP_TITLE = "বইয়ে পড়ো"
    const val HERO_NO_LOOP_META = "এই টপিকের অনুশীলনের প্রশ্ন নেই। বইয়ের অংশটা পড়ো, আর প্রশ্ন ব্যাংকে ছাপা প্রশ্নগুলো দেখো।"
    const val HERO_START_TITLE = "টপিকটা শুরু করো"
    const val HERO_READ_TITLE = "আগে বইয়ের অংশটা পড়ে নাও"
    const val HERO_SEALED_META = "রিভিশন ঠিক সময়ে আসবে"
    const val HERO_SCOUT_TITLE = "কোন ধরনের প্রশ্ন পারো, যাচাই করো"
    const val HERO_FILL_TITLE = "নতুন ধরনের প্রশ্ন অনুশীলন করো"
    const val HERO_MIXED_TITLE = "সব ধরন মিলিয়ে একটু অনুশীলন"

    const val CTA_READ_ON = "পড়া চালিয়ে যাও"
    const val CTA_START_READING = "পড়া শুরু করো"

    const val QUIET_BANK = "প্রশ্ন ব্যাংকে দেখো"
    const val PRACTICE_AGAIN = "আবার অনুশীলন করো"

    const val STATE_NEW = "অনুশীলন বাকি"
    const val STATE_LEARNING = "অনুশীলন চলছে"
    const val STATE_MASTERED = "আয়ত্ত হয়েছে"
    const val STATE_DUE = "রিভিশন প্রয়োজন"

    const val HELP_TITLE = "অগ্রগতি কীভাবে হিসাব হয়"
    const val HELP_OVERVIEW = "বই কতটা পড়েছ, সেটা পড়ার অগ্রগতি। কোন ধরনের প্রশ্ন সাহায্য ছাড়া ঠিক করতে পারছ, সেটা অনুশীলনের অগ্রগতি।"

    const val HELP_RULES_TITLE = "আয়ত্তের বিস্তারিত নিয়ম"
    const val HELP_RULES = "অন্তত দুই আলাদা ছাপা প্রশ্নে, দুই আলাদা দিনে (অন্তত ১২ ঘণ্টা ব্যবধানে), নিশ্চিত হয়ে হিন্ট ছাড়া ঠিক উত্তর দিতে হবে। অন্তত একটি প্রশ্ন গত ১৪ পড়ার দিনে দেখা হয়নি—এমন হতে হবে।"
    const val HELP_THIN_NOTE = "‘শুধু অনুশীলন’ লেখা ধরনে ছাপা প্রশ্ন কম: সেখানে ধরন চেনা হয়, পারি হয় না।"
    const val HELP_TYPE_NOTE = "প্রশ্নের ধরন বলতে একটি উপটপিকের MCQ, ক–খ, গ বা ঘ বোঝায়। প্রশ্নগুলো বইয়ের ছাপা প্রশ্ন থেকে আসে।"
    const val HELP_SEAL_NOTE = "যথেষ্ট প্রশ্নের সব ধরন আয়ত্ত করে পূর্ণ সৃজনশীল প্রশ্নের যাচাইয়ে সফল হলে টপিক আয়ত্ত হয়।"
    const val HELP_ROW_META = "পড়া, অনুশীলন ও রিভিশনের হিসাব"

    const val PRACTICE = "অনুশীলন করো"
    const val PRACTICE_CONTINUE = "অনুশীলন চালিয়ে যাও"
    /**
     * Same text as PRACTICE but a separate constant, so the two can diverge without touching other
     * uses.
     */
    const val PRACTICE_THIN = "অনুশীলন করো"
    const val PRACTICE_CELL = "এই ধরনের প্রশ্ন অনুশীলন করো"
    const val SELF_CHECKED_TAG = "নিজে মিলিয়ে"
    const val NO_QUESTION_SHEET = "হিসাবের বাইরের ধরন"

    /**
     * The five BOSS_PART_ labels are separate outcomes for one part. BOSS_READY_RULES says a pass
     * needs every part to match fully.
     */
    const val BOSS_PART_FULL = "পুরো মিলেছে"
    const val BOSS_PART_PARTIAL = "কিছুটা মিলেছে"
    const val BOSS_PART_NONE = "এখনো না"
    const val BOSS_PART_FULL_GUESS = "মিলেছে · আন্দাজে"
    const val BOSS_PART_SKIPPED = "পারিনি"

    const val SHORT_ONLY = "সংক্ষিপ্ত সিলেবাস · নোটিশ দেখো"
    const val SEALED_EYEBROW = "টপিক আয়ত্ত"
    const val SEAL_CLOSE = "বন্ধ করো"
    const val NONE_PLACED = "বইগুলোতে এই অংশের কোনো প্রশ্ন বসানো হয়নি"
    const val MAP = "ম্যাপ"
    const val BOSS_ROW = "টপিক যাচাই"
    const val BOSS_ROW_READY = "প্রস্তুত · বইয়ের একটা পূর্ণ সৃজনশীল প্রশ্ন"
    const val BOSS_ROW_RETRY = "শেষ বার পাস হয়নি · আবার দেওয়া যায়"
    const val BOSS_ROW_PASSED = "পার হয়েছে"
    const val BOSS_ROW_NONE = "এই টপিকে টপিক যাচাই নেই"
    const val BOSS_ROW_LATER = "সব ধরন ‘আয়ত্ত’ হলে খুলবে"
    const val BOSS_RULES_HEAD = "নিয়ম"
    const val BOSS_READY_RULES = "হিন্ট নেই · সময়ের চাপ নেই · চারটা অংশ খাতায় লিখে বইয়ের উত্তরের সাথে মিলিয়ে দেখবে · পাস করতে সব অংশ পুরো মিলতে হবে আর ‘নিশ্চিত’ হতে হবে।"
    const val BOSS_SEEN = "আগে দেখা টপিক যাচাই · অনুশীলন"
    const val BOSS_PRACTICE = "অনুশীলনের টপিক যাচাই · বোর্ডে ধরা হয়নি"

    const val SYLLABUS_EXCLUDED = "এ বছরের সিলেবাসে নেই"
    const val SYLLABUS_EXCLUDED_NOTE = "অগ্রগতির হিসাব আর আয়ত্তের হিসাবে এই ধরন ধরা হয় না।"
    const val SYLLABUS_SHOW_ANYWAY = "তবু দেখাও"

    /**
     * Same text as BOSS_PART_PARTIAL, kept as its own constant.
     */
    const val CHIP_PARTIAL = "কিছুটা মিলেছে"

    const val THIN_TITLE = "শুধু অনুশীলন"
    const val THIN_BODY = "এই অংশে ছাপা প্রশ্ন কম, তাই এখানে অনুশীলন করা যায় কিন্তু ধরনটা ‘আয়ত্ত’ হয় না। অগ্রগতির হিসাব আর আয়ত্তের হিসাবে এটা ধরা হয় না।"
    const val THIN_EXAMPLES_ONLY = "এই অংশে শুধু বইয়ের উদাহরণ আছে — উদাহরণগুলো দেখে নাও।"

    const val EXAMPLE_TITLE = "বইয়ের উদাহরণ"
    const val EXAMPLE_BOX = "এই ধরনের একটা প্রশ্ন"
    const val ALL_BOOKS_PART = "সব বইয়ে এই অংশ"
    const val ROW_ALL_BOOKS = "সব বইয়ে পড়ো"
    const val ROW_ALL_BOOKS_SUB = "এই টপিকের সব বইয়ের লেখা এক জায়গায়"

    const val BOSS_AVAILABLE = "টপিক যাচাই: একটা পূর্ণ সৃজনশীল প্রশ্ন"
    const val BOSS_NONE = "এই টপিকে টপিক যাচাই নেই — চার অংশেরই উত্তরসহ সৃজনশীল প্রশ্ন বইগুলোতে পাওয়া যায়নি"

    const val STATE_SCRATCH_BOOK = "একবার পেরেছ! ‘আয়ত্ত’ হতে আলাদা আরেক দিনে (অন্তত ১২ ঘণ্টা পরে) নিশ্চিত হয়ে, সাহায্য ছাড়া পারতে হবে — অন্তত দুটো আলাদা ছাপা প্রশ্নে, যার একটা নতুন।"
    const val STATE_SCRATCH_TODAY_BOOK = "আজ আরেকবার নিশ্চিত হয়ে পারলেই ‘আয়ত্ত’ হয়ে যাবে!"
    const val STATE_REOPENED_WAIT = "রিভিশনে একবার আটকে গেছে — অর্জন মুছে যায়নি। নতুন প্রশ্ন এলে আরেকবার পারলেই হবে।"

    /**
     * Shared by every formatter that prints a count. It turns the Int into text with toString and
     * passes that text to bnDigits.
     */
    private fun bengaliDigits(value: Int): String = bnDigits(value.toString())

    fun bossNoneCount(k: Int): String =
        "বইয়ে ${bengaliDigits(k)}টি সৃজনশীল প্রশ্ন আছে, কিন্তু সব অংশের উত্তর ছাপা নেই"

    fun bossPart(label: String): String = "অংশ $label"

    fun stateScratchFresh(date: String): String =
        "একবার পেরেছ! ‘আয়ত্ত’ হতে এমন একটা ছাপা প্রশ্ন লাগবে যা গত ১৪ পড়ার দিনে দেখোনি — নতুন প্রশ্ন $date থেকে।"

    fun poolLine(questions: Int, books: Int): String =
        "${bengaliDigits(questions)}টি ছাপা প্রশ্ন · ${bengaliDigits(books)}টি বইয়ে"

    fun freshLine(fresh: Int): String =
        "${bengaliDigits(fresh)}টি এখনো নতুন (১৪ পড়ার দিনে দেখা হয়নি)"

    fun examplesTitle(k: Int): String =
        "বইয়ের উদাহরণ · ${bengaliDigits(k)}টি"

    /**
     * A null page or number is dropped together with its label, and whatever is left is joined
     * with " · ". For example, ("B", null, "7") gives "B · উদাহরণ 7". Page and number strings are
     * used as given and do not go through bengaliDigits.
     */
    fun exampleRow(book: String, page: String?, number: String?): String =
        listOfNotNull(
            book,
            page?.let { "পৃষ্ঠা $it" },
            number?.let { "উদাহরণ $it" },
        ).joinToString(" · ")

    fun excludedHeadAnswers(total: Int): String =
        "বইয়ে ${bengaliDigits(total)}টি প্রশ্ন আছে, কিন্তু উত্তর ছাপা বা যাচাই না থাকায় অনুশীলনে আনা হয়নি"

    fun excludedHeadMixed(total: Int): String =
        "বইয়ে ${bengaliDigits(total)}টি প্রশ্ন আছে, কিন্তু নিচের কারণে অনুশীলনে আনা হয়নি"

    fun excludedMore(total: Int): String = "আরও ${bengaliDigits(total)}টি ছাপা প্রশ্ন অনুশীলনে আনা হয়নি"

    /**
     * Maps an exclusion code and its count to one line. An unknown code is not an error: it gets
     * the generic else text with the same count.
     */
    fun reason(code: String, k: Int): String = when (code) {
        "rights" -> "${bengaliDigits(k)}টির লেখা দেখানোর অনুমতি নেই"
        "unconfirmed" -> "${bengaliDigits(k)}টির টপিক এখনো নিশ্চিত হয়নি"
        "unmapped" -> "${bengaliDigits(k)}টি কোনো অংশে বসানো যায়নি"
        "shared-stem-unsupported" -> "${bengaliDigits(k)}টি একই উদ্দীপকের প্রশ্ন, যা এখনো অনুশীলনে আনা যায় না"
        "no-printed-answer" -> "${bengaliDigits(k)}টির উত্তর বইয়ে ছাপা নেই"
        "key-unverified" -> "${bengaliDigits(k)}টির উত্তর এখনো যাচাই হয়নি"
        "answer-conflict" -> "${bengaliDigits(k)}টির উত্তর বইগুলোতে আলাদা"
        else -> "${bengaliDigits(k)}টি অন্য কারণে"
    }

    /**
     * The output prints closable first and closed second, which is the reverse of the parameter
     * order. So summary(3, 5) shows the count 5 before the count 3.
     */
    fun summary(closed: Int, closable: Int): String =
        "${bengaliDigits(closable)}টির মধ্যে ${bengaliDigits(closed)}টি ধরন আয়ত্ত হয়েছে"

    fun noQuestionLine(k: Int): String =
        "${bengaliDigits(k)}টি ধরনে প্রশ্ন নেই"

    fun reviewMeta(k: Int): String =
        "আগে পেরেছিলে, এখন রিভিশন দরকার · ${bengaliDigits(k)}টি প্রশ্ন"

    fun recheckMeta(k: Int): String =
        "আগে ভুল হয়েছিল, আরেকবার দেখে নাও · ${bengaliDigits(k)}টি প্রশ্ন"

    fun fixMeta(k: Int): String =
        "মডেল টেস্টের ভুল ঠিক করো · ${bengaliDigits(k)}টি প্রশ্ন"

    fun mixedReviewMeta(k: Int): String =
        "আগের ভুল আর রিভিশন একসাথে · ${bengaliDigits(k)}টি প্রশ্ন"

    /**
     * A negative left is clamped to zero first, so fillMeta(-2) reads the same as fillMeta(0).
     */
    fun fillMeta(left: Int): String =
        "আর ${bengaliDigits(left.coerceAtLeast(0))}টি ধরন আয়ত্ত করা বাকি"

    fun poolTag(k: Int): String = "${bengaliDigits(k)}টি ছাপা প্রশ্ন"

    /**
     * Only closable is filled in. The rest of the sentence restates the mastery rules from
     * HELP_RULES as fixed text, so a change to those rules needs both strings updated.
     */
    fun sealWhy(closable: Int): String =
        "সব ${bengaliDigits(closable)}টি ধরন ‘আয়ত্ত’ হয়েছে, আর টপিক যাচাইও জিতেছ। দুই আলাদা দিনে, হিন্ট ছাড়া, নিশ্চিত হয়ে ঠিক উত্তর দিয়েছ।"

    /**
     * Blank parts are dropped before joining with a space, so ("", "T") gives "পরের টপিক: T"
     * without a double space. If both parts are blank, only the prefix and its trailing space
     * remain.
     */
    fun nextTopic(number: String, title: String): String =
        "পরের টপিক: " + listOf(number, title).filter { it.isNotBlank() }.joinToString(" ")

    /**
     * xp is the short badge text, while xpSpoken is a full sentence for the same amount. Both use
     * bengaliDigits.
     */
    fun xp(k: Int): String = "+${bengaliDigits(k)} XP"

    fun xpSpoken(k: Int): String = "${bengaliDigits(k)} XP পেয়েছ"

    /**
     * The when has no else branch and covers all four states. If BoardCellState gains a case, this
     * expression stops compiling until a label is added for it.
     */
    fun stateLabel(state: BoardCellState): String = when (state) {
        BoardCellState.Empty -> STATE_NEW
        BoardCellState.Scratch -> STATE_LEARNING
        BoardCellState.Closed -> STATE_MASTERED
        BoardCellState.Reopened -> STATE_DUE
    }

    // Replaces internal wording with the learner-facing terms.
    fun friendly(text: String): String =
        text.replace("টাইপ", "ধরন").replace("‘পারি’", "‘আয়ত্ত’")
}
