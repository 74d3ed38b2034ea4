/*
 * Holds the question-bank screen's Bengali wording: fixed labels are constants, and the sentences
 * that carry counts, years or names are small builder functions. Every builder routes numbers
 * through n, year, yearList or bnDigits, which are defined at the bottom or imported, so digits
 * are shown in the form bnDigits produces rather than as raw Kotlin integers. Text arguments such
 * as a goal, institution or book name are inserted unchanged. The object holds no mutable state,
 * so any function can be called in any order.
 */
package com.ixdevia.student.spike.bank

import com.ixdevia.student.spike.learn.text.bnDigits

/**
 * Every student-facing sentence of the question-bank screen, in one place, so the whole
 * Bengali microcopy is reviewable at a glance.
 */
object BankCopy {

    // ─── top region ────────────────────────────────────────────────────────
    /** Module header title. */
    const val TITLE: String = "প্রশ্ন ব্যাংক"

    /** Search field label. */
    const val SEARCH_LABEL: String = "প্রশ্ন ব্যাংকে খোঁজো"

    /** Search hint text. */
    const val SEARCH_HINT: String = "খোঁজো: প্রতিষ্ঠান, সাল বা ধরন লেখো"

    /** Search submit action. */
    const val SEARCH_GO: String = "খোঁজো"

    /** Search clear icon semantic. */
    const val SEARCH_CLEAR: String = "লেখা মুছে দাও"

    // ─── quick actions ─────────────────────────────────────────────────────
    const val QUICK_ALL: String = "সব"
    const val QUICK_PAPERS: String = "পত্র বেছে নাও"
    const val QUICK_KINDS: String = "ধরন বেছে নাও"
    const val QUICK_CHAPTERS: String = "অধ্যায় বেছে নাও"
    const val QUICK_ALL_KINDS: String = "সব ধরন"
    const val QUICK_ALL_CHAPTERS: String = "সব অধ্যায়"

    // ─── context path (breadcrumb) ─────────────────────────────────────────
    const val CRUMB_EXAM: String = "পরীক্ষা"

    // ─── main tabs ─────────────────────────────────────────────────────────
    const val TAB_BOARD: String = "বোর্ড"
    const val TAB_ADMISSION: String = "ভর্তি"

    // ─── honesty scope ─────────────────────────────────────────────────────
    const val SCOPE_AI: String = "AI-এর লেখা, বইয়ে ছাপা নেই"
    /**
     * The goal text is placed straight in front of a hyphenated suffix, so a goal ending in a
     * space or punctuation shows that character before the hyphen.
     */
    fun goalFallback(goal: String): String =
        "$goal-এর আগের প্রশ্ন এখানে পাওয়া যায়নি — অধ্যায়ের সব ছাপা প্রশ্ন দেখানো হচ্ছে"

    /**
     * The years go through yearList, so an empty list leaves only the prefix and the colon.
     */
    fun notHeldList(years: List<Int>): String =
        "হাতে আছে: ${yearList(years)}"

    const val SCOPE_NO_CALENDAR: String = "কোন সালের পরীক্ষা হয়েছে তার তালিকা এখনো নেই"
    const val SCOPE_NO_FREQUENCY: String = "প্রশ্নপত্রের হিসাব এখনো নেই"

    /**
     * A count of 3 becomes n(3) followed by the counter suffix, with no singular or zero special
     * case.
     */
    fun scopeBooks(b: Int): String =
        "${n(b)}টি বইয়ের প্রশ্ন"

    /**
     * Joins the years inline exactly as yearList does, so an empty list still prints an empty pair
     * of parentheses.
     */
    fun scopeInstitutionPrinted(institution: String, years: List<Int>): String =
        "$institution-এর কিছু প্রশ্ন বইগুলোতে ছাপা আছে (${years.joinToString(", ") { year(it) }})"

    /**
     * The held years are always printed. A parenthetical is added only when partial or unknown has
     * entries, with partial first and the two parts separated by "; ". For years [2022, 2023],
     * partial [2023] and unknown [], the result is the held list followed by "(২০২৩ আংশিক)". The
     * three lists are not cross-checked, so a year may appear in both partial and unknown.
     */
    fun scopePapersHeld(years: List<Int>, partial: List<Int>, unknown: List<Int>): String {
        val parts = mutableListOf<String>()
        if (partial.isNotEmpty()) parts.add("${partial.joinToString(", ") { year(it) }} আংশিক")
        if (unknown.isNotEmpty()) parts.add(
            "${unknown.joinToString(", ") { year(it) }} পুরোটা আছে কিনা জানা নেই",
        )
        // The if-expression is the right operand of +, so the empty-string branch adds nothing
        // when there are no notes.
        return "প্রশ্নপত্র আছে: ${years.joinToString(", ") { year(it) }}" +
            if (parts.isEmpty()) "" else " (${parts.joinToString("; ")})"
    }

    /**
     * The parameter n shadows the function name, but n(n) still calls the function because an Int
     * cannot be invoked.
     */
    fun scopePartsMissing(n: Int): String =
        "${n(n)}টি বইয়ের অংশ ফোনে নেই"

    fun scopeUnverified(u: Int): String =
        "${n(u)}টি উৎস এখনো যাচাই বাকি"

    const val SOURCE_EXAMS: String = "কোন পরীক্ষায় এসেছে"
    const val SOURCE_GO_PAGE: String = "বইয়ের পাতায় যাও"
    const val GO_PAGE: String = "বইয়ের পাতায় যাও ›"
    const val SOURCE_PAGE_ABSENT: String = "এই পাতা ফোনে নেই · নামাও"
    const val SOURCE_DOWNLOAD: String = "নামাও"

    // ─── filter pickers ────────────────────────────────────────────────────
    const val CHIP_ALL: String = "সব দেখাও"
    const val CHIP_EXAM: String = "পরীক্ষা"
    const val CHIP_YEAR: String = "সাল"
    const val CHIP_KIND: String = "ধরন"
    const val CHIP_MORE: String = "অংশ, টপিক, বই"
    const val CHIP_SUGGESTION: String = "প্রস্তাব"
    const val YEAR_FROM: String = "থেকে"
    const val YEAR_TO: String = "পর্যন্ত"
    const val YEAR_LAST5: String = "গত ৫ বছর"
    const val YEAR_ALL: String = "সব সাল"
    const val INVALID_RANGE: String = "সালের শুরুটা শেষের আগে দাও"
    /**
     * linkedMapOf keeps insertion order, so iterating the map yields mcq, cq, short and then
     * written. Lookups use these lowercase codes, and an unknown code returns null.
     */
    val KIND_LABELS: Map<String, String> = linkedMapOf(
        "mcq" to "MCQ",
        "cq" to "সৃজনশীল",
        "short" to "সংক্ষিপ্ত",
        "written" to "লিখিত",
    )
    /**
     * The four creative-question part letters, in display order.
     */
    val PARTS: List<String> = listOf("ক", "খ", "গ", "ঘ")

    /**
     * The spoken state of a filter chip: one string for when it is on and one for when it is off.
     */
    const val CHIP_ON: String = "চালু আছে · বদলাতে চাপো"
    const val CHIP_OFF: String = "চালু নেই · বেছে নিতে চাপো"
    /**
     * goalChipDescription reuses this, so the visible chip and its accessibility description
     * always name the goal the same way.
     */
    fun goalChip(goal: String): String = "$goal-এর আগের প্রশ্ন"

    fun goalChipDescription(goal: String): String =
        "প্রস্তাব: ${goalChip(goal)} · চালু করতে চাপো"

    const val SHEET_CLEAR: String = "মুছে দাও"
    const val SHEET_APPLY: String = "দেখাও"
    const val SHEET_CANCEL: String = "থাক"
    const val SHEET_NOTHING: String = "এই ভাগে এখনো কিছু নেই"
    const val EXAM_SHEET_TITLE: String = "কোন পরীক্ষার প্রশ্ন"
    const val YEAR_SHEET_TITLE: String = "কোন সালের প্রশ্ন"
    const val KIND_SHEET_TITLE: String = "কোন ধরনের প্রশ্ন"
    const val MORE_SHEET_TITLE: String = "অংশ, টপিক, বই"
    const val MORE_FILTERS: String = "আরো ফিল্টার"
    const val MORE_FILTERS_HIDE: String = "ফিল্টার লুকাও"

    /** Dynamic label: 0 → "আরো ফিল্টার", 1+ → "আরো ফিল্টার · N". */
    fun moreFilters(n: Int): String =
        if (n == 0) MORE_FILTERS else "$MORE_FILTERS · ${n(n)}"

    const val FILTERS_GROUP: String = "ফিল্টার"
    const val FILTERS_OPEN: String = "খোলা"
    const val FILTERS_CLOSED: String = "বন্ধ"

    const val EXTRA_ITEM: String = "বইয়ের বাছাই করা অংশ"
    const val EXTRA_LINE: String = "বইয়ের বাছাই করা লাইন"
    const val EXTRA_OTHER: String = "আরও একটি শর্ত"
    const val EXTRA_REMOVE: String = "সরাতে চাপো"

    const val SECTION_EXAMS: String = "পরীক্ষা"
    const val SECTION_PARTS: String = "সৃজনশীলের অংশ"
    const val SECTION_INSTITUTIONS: String = "প্রতিষ্ঠান"
    const val SECTION_TOPICS: String = "টপিক"
    const val SECTION_BOOKS: String = "বই"
    const val FIELD_EXAM: String = "পরীক্ষা"
    const val FIELD_YEAR: String = "সাল"
    const val FIELD_FORMAT: String = "ধরন"
    const val FIELD_INSTITUTION: String = "প্রতিষ্ঠান"
    const val FIELD_BOOK: String = "বই"
    const val FIELD_LEVEL: String = "স্তর"
    const val FIELD_SHIFT: String = "শিফট"
    const val FIELD_UNIT: String = "ইউনিট"

    /**
     * Only the codes hsc and ssc are mapped, and any other level code looks up as null.
     */
    val LEVELS: Map<String, String> = mapOf("hsc" to "এইচএসসি", "ssc" to "এসএসসি")

    // ─── result header + ranking / sort ────────────────────────────────────
    fun resultCount(n: Int): String = "${n(n)}টি প্রশ্ন"

    fun practiceCount(n: Int): String =
        "${n(n)}টি প্রশ্ন আসবে, তালিকার ক্রমে"

    /**
     * The count and the counter suffix with no noun, for use beside an existing label.
     */
    fun countSuffix(n: Int): String = "${n(n)}টি"

    /**
     * This uses n rather than year. Both convert the same way, so the announced year matches the
     * year shown elsewhere.
     */
    fun yearWheelDescription(label: String, year: Int): String =
        "$label: ${n(year)}"

    /**
     * A session label is produced only when end is exactly start + 1. For example, 2023 and 2024
     * give "2023-24" before digit conversion. A null end, or any other gap, falls back to the
     * start year alone and ignores end.
     */
    fun session(start: Int, end: Int?): String =
        if (end != null && end == start + 1)
            /**
             * end % 100 is padded to two digits, so 2009 ends as "09" and 2100 as "00" instead of
             * a single digit.
             */
            bnDigits("$start-${(end % 100).toString().padStart(2, '0')}")
        else
            year(start)

    fun sectionUnits(institution: String): String =
        "$institution · ইউনিট"

    /**
     * UNKNOWN_VALUE is for a single value missing from the loaded books' data, while UNSUPPORTED
     * is for a whole filter they lack.
     */
    const val UNKNOWN_VALUE: String = "এই মানটা এই বইগুলোর তথ্যে নেই"
    const val UNSUPPORTED: String = "এই ফিল্টারটা এই বইগুলোর তথ্যে নেই"
    const val SOURCE_NONE: String = "এই প্রশ্নের সাথে কোনো পরীক্ষার উৎস ছাপা নেই"
    const val SOURCE_UNVERIFIED: String = "উৎস এখনো যাচাই হয়নি"
    const val SOURCE_AI_NOTE: String = "AI-এর প্রশ্ন: কোনো বইয়ে ছাপা নেই"
    const val SOURCE_TITLE: String = "উৎস"
    const val SOURCE_PARTIAL: String = "(আংশিক পড়া গেছে)"
    const val SOURCE_PRINTINGS: String = "কোন কোন বইয়ে ছাপা"
    const val SOURCE_GROUP: String = "প্রশ্নের উৎস"
    const val SOURCE_AI_BASIS: String = "বইয়ের যে পাতা পড়ে লেখা"

    const val SOURCE_BOOK: String = "বইয়ের প্রশ্ন"
    const val SOURCE_AI: String = "AI-এর প্রশ্ন"
    const val SYLLABUS_UNKNOWN: String = "এ বছরের সিলেবাসের তথ্য এখনো নেই"
    /**
     * Labels for the three result orders.
     */
    const val SORT_MOST_ASKED: String = "বেশিবার এসেছে"
    const val SORT_RELEVANCE: String = "মিল আগে"
    const val SORT_NEWEST: String = "নতুন আগে"

    // ─── answer reveal ─────────────────────────────────────────────────────
    const val NOT_HELD: String = "এই পরীক্ষার প্রশ্নপত্র আমাদের কাছে নেই"
    /**
     * State descriptions for a selectable row.
     */
    const val NOT_SELECTED: String = "বেছে নেওয়া হয়নি"
    const val SELECTED: String = "বেছে নেওয়া হয়েছে"

    fun single(book: String): String = "শুধু $book-এর উত্তর"

    const val AGREE: String = "সব বইয়ে একই উত্তর"
    const val NO_ANSWER: String = "বইয়ে উত্তর ছাপা নেই"

    // ─── region body ────────────────────────────────────────────────────────
    const val BACK_TO_LIST: String = "সব প্রশ্নে ফিরে যাও"
    const val EMPTY: String = "এই ফিল্টারে কোনো প্রশ্ন পাওয়া যায়নি"
    const val NO_PAPER_TITLE: String = "প্রশ্ন ব্যাংক দেখতে আগে বই নামাও"
    /**
     * The two literals are joined at compile time, so the result is still a valid const val.
     */
    const val NO_PAPER_BODY: String = "বই নামালে তার ছাপা প্রশ্ন এখানে পরীক্ষা, সাল আর ধরন দিয়ে " +
        "খোঁজা যাবে।"
    const val NO_PAPER_ACTION: String = "বই ট্যাবে যাও"
    /**
     * Shown while a result count is still being computed.
     */
    const val COUNTING: String = "গোনা হচ্ছে…"
    const val LOADING: String = "প্রশ্ন আনা হচ্ছে"

    const val ERROR_BODY: String =
        "প্রশ্নগুলো এখন খোলা গেল না। আবার চেষ্টা করো।"

    const val AMBIGUOUS: String = "কোনটা বোঝাচ্ছ?"

    const val CONFLICT: String = "বইগুলোতে উত্তর আলাদা"

    const val DETAILS: String = "বিস্তারিত"
    const val DETAILS_TITLE: String = "এই তালিকায় কী আছে"
    const val DETAILS_CLOSE: String = "বুঝেছি"

    /**
     * The total comes first and then the from–to window, joined by an en dash. The call (21, 40,
     * 120) reads as "of 120 in total, 21–40". The three values are not checked against each other.
     */
    fun pageRange(from: Int, to: Int, total: Int): String =
        "মোট ${n(total)}টির ${n(from)}–" +
            n(to)

    /**
     * The count is how many items the next page holds, and the caller supplies it.
     */
    fun pageNext(count: Int): String = "পরের ${n(count)}টি"

    fun pagePrevious(count: Int): String = "আগের ${n(count)}টি"

    // ─── bulk actions ──────────────────────────────────────────────────────
    const val PRACTICE: String = "ব্যাংকে অনুশীলন"
    const val PRACTICE_SHORT: String = "অনুশীলন"
    const val PRACTICE_SHEET_TITLE: String = "ব্যাংকে অনুশীলন"
    const val PRACTICE_GO: String = "শুরু করো"
    /**
     * Explains that practice answers are checked but do not change the board's mastery state.
     */
    const val PRACTICE_NOTE: String =
        "উত্তর মিলিয়ে দেখাবে, কিন্তু বোর্ডের কোনো টাইপ এতে ‘পারি’ হবে না"
    const val PRACTICE_HELD: String = "বোর্ডের জন্য কিছু প্রশ্ন রেখে দেওয়া হলো"
    const val PRACTICE_NONE: String =
        "এই প্রশ্নগুলো এখন বোর্ডের জন্য রাখা আছে — অন্য ফিল্টারে চেষ্টা করো"
    const val MOCK: String = "এগুলো দিয়ে মডেল টেস্ট দাও"
    const val MOCK_SHEET_TITLE: String = "এগুলো দিয়ে মডেল টেস্ট দাও"
    const val MOCK_GO: String = "মডেল টেস্ট সাজাও"
    /**
     * Shown when the filter leaves no MCQ the app can mark by itself.
     */
    const val MOCK_NONE: String =
        "এই ফিল্টারে মডেল টেস্ট হবে না — অ্যাপ নিজে মেলাতে পারে এমন MCQ নেই"
    const val MOCK_TEXT_OFF: String =
        "মডেল টেস্ট হয় শুধু ফিল্টার দিয়ে — খোঁজার লেখা মুছলে পাবে"

    /** Supply line for the mock started in-filter. */
    fun mockSupply(n: Int): String =
        "এই ফিল্টারে অ্যাপ নিজে মেলাতে পারে এমন ${n(n)}টি MCQ আছে"

    /** “Where was it printed” row per printing: `"কৃষি ১ম · পৃষ্ঠা ২৬"`. */
    fun printing(book: String, page: String, number: String?): String {
        // A null or blank number drops the question part entirely, while a present number is
        // digit-converted after a " · " separator. The page is a String and is converted without
        // any blank check.
        val numberPart = if (number.isNullOrBlank()) "" else " · প্রশ্ন ${bnDigits(number)}"
        return "$book · পৃষ্ঠা ${bnDigits(page)}$numberPart"
    }

    // ─── number + year formatting ──────────────────────────────────────────
    fun n(v: Int): String = bnDigits(v.toString())

    /**
     * Converts the same way as n. The separate name lets callers say when a value is a year.
     */
    fun year(y: Int): String = bnDigits(y.toString())

    /**
     * The years are comma-separated in the given order, with no sorting or de-duplication. An
     * empty list gives an empty string.
     */
    fun yearList(years: List<Int>): String = years.joinToString(", ") { year(it) }

    /** A year window: `"২০২৩–২০২৫"`, or a single year when both ends match. */
    fun yearRange(from: Int, to: Int): String =
        if (from == to) year(from) else "${year(from)}–${year(to)}"
}
