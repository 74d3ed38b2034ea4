/*
 * Supplies the Bengali text for the map screen as string constants and small formatting functions.
 * Each formatter turns its integers into Bengali digits through the private bn helper, so counts
 * never show Latin digits. Several functions build a line from optional parts: null parts are
 * dropped and the rest are joined with " · ", so a zero or missing value vanishes instead of
 * leaving a blank slot. read() also feeds chapterMeta and topicMeta, and heroSpoken hands its work
 * to BookBoardCopy.summary. Nothing here holds state, so the functions can be called in any order.
 */
package com.ixdevia.student.spike.map

import com.ixdevia.student.spike.mission.BookBoardCopy
import com.ixdevia.student.spike.ui.bnDigits

/** Bengali display copy for the Map — plain student-speech, Bengali digits throughout. */
object MapCopy {
    /**
     * Calls Int.toString before bnDigits, so the digit mapping always sees plain decimal text. For
     * example, 26 becomes "26" and then goes through bnDigits.
     */
    private fun bn(n: Int): String = bnDigits(n.toString())

    // ── chrome ──────────────────────────────────────────────────────────────
    const val TITLE = "ম্যাপ"
    const val SUBJECT = "বিষয়"
    const val PRACTICE_LABEL = "অনুশীলন"
    const val TOPICS_LABEL = "টপিক"
    const val CHAPTERS = "অধ্যায়"
    const val BACK_TO_MAP = "ম্যাপে ফিরে যাও"

    // ── hero ────────────────────────────────────────────────────────────────
    const val HERO_EYEBROW = "তোমার অগ্রগতি"   // expanded face caption
    const val HERO_UNIT = "ধরন আয়ত্ত"              // tight face caption
    /** The figure: "closed/total" in Bengali digits ("৫/২৬"). */
    fun heroFigure(closed: Int, total: Int): String = "${bn(closed)}/${bn(total)}"
    /** A percent in Bengali digits. */
    fun percent(p: Int): String = "${bn(p)}%"

    /** "৫টি টপিক আয়ত্ত · ২টি ধরনের প্রশ্নে রিভিশন প্রয়োজন" — counts omitted when zero. */
    fun heroLine(sealed: Int, due: Int): String = listOfNotNull(
        if (sealed > 0) "${bn(sealed)}টি টপিক আয়ত্ত" else null,
        if (due > 0) "${bn(due)}টি ধরনের প্রশ্নে রিভিশন প্রয়োজন" else null,
    ).joinToString(" · ").ifEmpty { "প্রশ্ন অনুশীলন করে ধাপে ধাপে আয়ত্ত করো" }

    /** The spoken line (TalkBack), delegated to [BookBoardCopy.summary]. */
    fun heroSpoken(closed: Int, total: Int): String = BookBoardCopy.summary(closed, total)

    /** The hero's call-to-action label for the given action. One verb. */
    internal fun heroCta(action: MapHeroAction): String = when (action) {
        // This text is typed out again here, not taken from CTA_CONTINUE. Editing one of them
        // leaves the other as it was.
        MapHeroAction.Read -> "পড়া চালিয়ে যাও"
        is MapHeroAction.Practice -> when {
            // The flags are checked in order: read, then boss, then wait. A Practice action with
            // both read and boss set gets the reading label. The else label is used only when all
            // three flags are false. The labels match CTA_START_READING, CTA_BOSS and
            // CTA_PRACTICE, but they are separate literals.
            action.read -> "পড়া শুরু করো"
            action.boss -> "টপিক যাচাই করো"
            action.wait -> "অনুশীলন চালিয়ে যাও"
            else -> "অনুশীলনের ধরন দেখো"
        }
        // The Exam and Review labels repeat CTA_EXAM and CTA_REVIEW as separate literals, so a
        // wording change has to be made in both places.
        MapHeroAction.Exam -> "মডেল টেস্ট দাও"
        is MapHeroAction.Review -> "রিভিশনের তালিকা দেখো"
    }

    // ── the four stations ───────────────────────────────────────────────────
    const val PAPERS = "পত্র"

    // ── Read station ────────────────────────────────────────────────────────
    fun read(p: Int?): String? = p?.let { if (it <= 0) "পড়া শুরু হয়নি" else "পড়া ${bn(it)}%" }

    // ── chapter-row LIST stage ──────────────────────────────────────────────
    // The meta line carries the read percent itself.
    fun chapterMeta(topics: Int, read: Int?, closed: Int, total: Int, practice: Boolean): String = listOfNotNull(
        "${bn(topics)}টি টপিক",
        read(read),
        if (practice) "${bn(closed)}/${bn(total)} ধরন আয়ত্ত" else "অনুশীলনের প্রশ্ন নেই",
    ).joinToString(" · ")

    // ── chapter reader ──────────────────────────────────────────────────────
    const val READING_PROGRESS = "বই পড়া"      // the open chapter's read-progress %
    const val HELP_ROW = "অগ্রগতি কীভাবে হিসাব হয়"
    const val HELP_ROW_META = "পড়া, অনুশীলন ও রিভিশনের হিসাব"
    /** The chapter eyebrow: "{paper} · ৮টি টপিক" (or just the count). */
    fun chapterInfo(paper: String, topics: Int): String =
        listOfNotNull(paper.takeIf { it.isNotBlank() }, topicsCount(topics)).joinToString(" · ")

    // ── this-chapter question-type rows ─────────────────────────────────────
    fun typeCount(k: Int): String = "${bn(k)} ধরন"
    fun allTypes(k: Int): String = "সব ধরন · ${bn(k)}"
    fun reviewTypes(k: Int): String = "রিভিশন · ${bn(k)}"
    /**
     * chapterInfo also uses this function for its count, so changing this wording also changes the
     * chapter eyebrow.
     */
    fun topicsCount(k: Int): String = "${bn(k)}টি টপিক"

    // ── the one-card ladder ─────────────────────────────────────────────────
    fun nowEyebrow(number: String?): String = number?.takeIf { it.isNotBlank() }?.let { "এখন · $it" } ?: "এখন"
    fun quickMeta(k: Int): String = "পড়া শেষে ${bn(k)}টি প্রশ্নে নিজেকে যাচাই করো"
    fun quickCta(k: Int): String = "যাচাই করো · ${bn(k)}টি প্রশ্ন"
    /**
     * A null, empty or whitespace-only page falls back to the generic line. A non-blank page is
     * placed in the text as it is, without going through bn, so its digits appear exactly as the
     * caller wrote them.
     */
    fun readMeta(page: String?): String =
        if (!page.isNullOrBlank()) "পৃষ্ঠা $page থেকে পড়ো" else "বইয়ে টপিকটা পড়ে নাও"
    const val NEXT_READ = "এখন পড়ো"
    const val NEXT_PRACTICE = "এখন অনুশীলন করো"
    const val NEXT_REVIEW = "এখন রিভিশন করো"
    const val NEXT_EXAM = "এবার নিজেকে যাচাই করো"

    // ── topic row ───────────────────────────────────────────────────────────
    const val TOPIC_READ = "বইয়ে পড়ো"
    const val TOPIC_NOT_YET = "এই টপিক এখনো আসেনি"
    /** A topic's meta: "পড়া ৬০% · ৫/৭ ধরন আয়ত্ত" (either may drop). */
    fun topicMeta(read: Int?, closed: Int, closable: Int, practice: Boolean): String? = listOfNotNull(
        read(read),
        if (practice && closable > 0) "${bn(closed)}/${bn(closable)} ধরন আয়ত্ত" else null,
    ).joinToString(" · ").takeIf { it.isNotEmpty() }

    const val NOT_DOWNLOADED_META = "ফোনে নামানো হয়নি · বই ট্যাবে নামাও"
    /**
     * Holds the same text as CHAPTER_MISSING_TITLE, but the two constants are independent.
     */
    const val NO_BOOK_META = "এই অধ্যায়ের বই এখনো আসেনি"
    const val CHAPTER_NOTE_ALL = "এই অধ্যায়ের অনুশীলনের প্রশ্ন নেই। টপিক ধরে বইয়ে পড়তে পারো।"
    /**
     * k is put in as given. Unlike heroLine, there is no special case for zero.
     */
    fun chapterNoteSome(k: Int): String = "${bn(k)}টি টপিকের অনুশীলনের প্রশ্ন নেই; সেগুলো বইয়ে পড়ো।"
    /**
     * Matches the text that chapterMeta uses when practice is false; that one is a separate
     * literal.
     */
    const val QUESTIONS_COMING = "অনুশীলনের প্রশ্ন নেই"
    const val PRACTICE_STEP_META = "প্রশ্ন অনুশীলন করে ধাপে ধাপে দক্ষতা বাড়াও।"
    const val REVIEW_META = "এই টপিকের প্রশ্নের ধরনগুলো আবার অনুশীলন করা দরকার।"
    const val READ_STEP_META = "বইয়ের অংশটা বুঝে নিয়ে অনুশীলন করো।"
    const val EXAM_STEP_META = "সময় ধরে প্রশ্নের উত্তর দিয়ে প্রস্তুতি যাচাই করো।"
    const val READ_FIRST_TITLE = "আগে বই পড়ো"
    const val READ_FIRST_META = "বই থেকে পড়া শুরু করো। অনুশীলনের অগ্রগতি আলাদা করে এখানে দেখাবে।"
    const val READY_FOR_EXAM = "মডেল টেস্টের প্রস্তুতি"
    /**
     * CTA_READ_FIRST and CTA_START_READING hold identical text. Changing one does not change the
     * other.
     */
    const val CTA_READ_FIRST = "পড়া শুরু করো"
    const val CTA_START_READING = "পড়া শুরু করো"
    const val CTA_READ_AGAIN = "আবার পড়ো"
    const val CTA_TO_BOOK = "বই ট্যাবে যাও"
    const val CTA_BOSS = "টপিক যাচাই করো"
    const val CTA_PRACTICE = "অনুশীলনের ধরন দেখো"
    const val CTA_REVIEW = "রিভিশনের তালিকা দেখো"
    const val CTA_EXAM = "মডেল টেস্ট দাও"
    const val CTA_CONTINUE = "পড়া চালিয়ে যাও"

    // ── composed states ─────────────────────────────────────────────────────
    const val MASTERED = "আয়ত্ত হয়েছে"
    const val COLLAPSED = "বন্ধ আছে"
    const val EXPANDED = "খোলা আছে"
    /**
     * Same wording as the fallback that heroLine shows when both counts are zero, but heroLine
     * uses its own literal, not this constant.
     */
    const val NONE_SEALED_YET = "প্রশ্ন অনুশীলন করে ধাপে ধাপে আয়ত্ত করো"
    const val NOTHING_READABLE = "পড়ার তথ্য নেই"
    const val NO_REVISION = "এখন কোনো রিভিশন বাকি নেই।"

    /**
     * When total is zero or negative, the no-questions text is returned and closed is ignored.
     * Otherwise, for example (3, 7) gives "৩ / ৭ ধরন". Note the spaces around the slash, unlike in
     * heroFigure.
     */
    fun masteredCount(closed: Int, total: Int): String =
        if (total > 0) "${bn(closed)} / ${bn(total)} ধরন" else "প্রশ্ন নেই"

    fun chaptersCount(k: Int): String = "${bn(k)}টি অধ্যায়"

    // ── missing-book copy ───────────────────────────────────────────────────
    const val CHAPTER_MISSING_TITLE = "এই অধ্যায়ের বই এখনো আসেনি"
    const val CHAPTER_MISSING_BODY = "এই অধ্যায়ের কোনো বই এখনো অ্যাপে আসেনি। বই এলে এখানে টপিকগুলো দেখাবে।"
}
