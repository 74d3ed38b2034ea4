/*
 * Holds the fixed student-facing text for the book panels in one object. Most entries are
 * compile-time string constants. A few functions fill a book name, page or count into a template,
 * and two maps turn internal kind and level keys into display words.
 */
package com.ixdevia.student.spike.learn.book

import com.ixdevia.student.spike.learn.text.bnDigits

// ============================================================================
//  PRINTED-BOOK COPY
//    The student-facing texts of the book panels, kept in one place.
// ============================================================================
object PrintedCopy {
    const val NOT_ON_PHONE = "এই বইয়ের অংশ ফোনে নেই · নামাও"
    const val NEXT_LINE = "পরের লাইন"

    // Badges
    const val BADGE_UNREVIEWED = "যাচাই বাকি"
    const val BADGE_CONFLICT = "উত্তরে অমিল"
    const val BADGE_PROFILE = "(বই থেকে অনুমিত)"

    // AI-answer panel
    const val AI_TITLE = "AI-এর উত্তর"
    const val AI_FINAL = "ফল: "
    const val AI_AGREED = "বইয়ে ছাপা নেই · দুটি AI-এর উত্তর মিলেছে"
    const val AI_DECIDED = "বইয়ে ছাপা নেই · যাচাই করে বেছে নেওয়া"
    const val AI_DOUBT = "খেয়াল করো"
    const val AI_SOURCE_ROW = "বইয়ের কোন পাতা থেকে"
    const val AI_KEY_ONE = "এটি AI-এর উত্তর, বইয়ের নয় · ভুল মনে হলে জানাও"

    // Per-question fallback panel
    const val NO_ANSWER = "বইয়ে উত্তর ছাপা নেই"

    // Book-wide fallback panel
    const val BADGE_AI_QUESTION = "AI-এর প্রশ্ন"

    // Book-wide AI-question line
    const val UNGRADED =
        "এই প্রশ্নের উত্তর অ্যাপ এখনো নিজে মেলাতে পারে না — বইয়ের উত্তরের সাথে নিজে মিলিয়ে নাও"

    // Solution
    const val REVEAL = "উত্তর দেখো"
    const val SOLUTION = "সমাধান দেখো"

    // Book references and answer lines
    fun reference(book: String, page: String): String =
        "এই প্রশ্নের লেখা দেখানোর অনুমতি নেই · $book, পৃষ্ঠা $page"

    /**
     * Differs from reference only in its leading words; book and page are inserted unchanged, so
     * page may be any label, not just a number.
     */
    fun bookReference(book: String, page: String): String =
        "এই বইয়ের লেখা দেখানোর অনুমতি নেই · $book, পৃষ্ঠা $page"

    /**
     * The bracketed suffix, which repeats the book name, is added only when fromKeyBook is true;
     * otherwise the text ends right after the page.
     */
    fun answerPanel(label: String, book: String, page: String, fromKeyBook: Boolean): String =
        "বইয়ের উত্তর: $label · $book, পৃষ্ঠা $page" + (if (fromKeyBook) " ($book-এর উত্তর থেকে)" else "")

    fun keySupportOne(book: String): String = "শুধু $book-এর উত্তর"

    /**
     * The count is first written as a plain decimal string, so 12 becomes "12", and that string
     * goes through bnDigits before the suffix is attached; timesAsked below follows the same
     * pattern.
     */
    fun inBooks(n: Int): String = "${bnDigits("$n")}টি বইয়ে"
    fun timesAsked(n: Int): String = "${bnDigits("$n")} বার এসেছে"

    // Topic view's book-wide topic-line cap
    const val TOPIC_LIMIT = "আরও দেখাতে অনুমতি নেই"
    /**
     * Begins with a space and a separator so it can be appended directly after a topic title with
     * no extra joining.
     */
    const val TOPIC_TITLE_SUFFIX = " · সব বইয়ে"

    // Disagreement between books
    const val CONFLICT_TITLE = "বইগুলোতে উত্তর আলাদা"
    const val CONFLICT_BODY = "কোনটা ঠিক, শিক্ষকের সাথে মিলিয়ে নাও"

    // Partial fallback
    const val PARTIAL_TITLE = "কিছুটা মিলেছে"
    const val PARTIAL_BODY = "বাকিটা বইয়ের উত্তরে দেখে নাও"

    // The lens's kind/level vocabulary.
    val KIND_LABELS = mapOf(
        "definition" to "সংজ্ঞা",
        "formula" to "সূত্র",
        "law" to "সূত্র",
        "table" to "সারণি",
        "worked-example" to "উদাহরণ",
        "example" to "উদাহরণ",
        "figure" to "চিত্র",
        "reaction" to "বিক্রিয়া",
        "theorem" to "উপপাদ্য",
        "property" to "বৈশিষ্ট্য",
        "learning-outcome" to "শিখনফল"
    )
    /**
     * Keys are single letters. Like KIND_LABELS, a lookup with an unknown key returns null, so
     * callers must handle a missing label. In KIND_LABELS, several keys share one display word,
     * such as formula and law.
     */
    val LEVELS = mapOf(
        "ক" to "জ্ঞান",
        "খ" to "অনুধাবন",
        "গ" to "প্রয়োগ",
        "ঘ" to "উচ্চতর দক্ষতা"
    )
}
