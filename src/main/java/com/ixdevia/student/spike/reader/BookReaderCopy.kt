/*
 * Holds the reader's user-facing Bengali strings as constants plus a few small builder functions
 * that insert page labels, counts, question numbers or query text into fixed phrases. Many
 * builders share `page(label)` as the common page-label format, so the top bar, stub and
 * reference-only warnings, scan alt text and page breaks all show a page number the same way.
 * Every number shown to the user passes through `bnDigits`, either as a label string or as an Int
 * converted with `toString()` first. The object holds no state, so these members can be used in
 * any order.
 */
package com.ixdevia.student.spike.reader

import com.ixdevia.student.spike.learn.text.bnDigits

/**
 * The user-facing Bengali text of BookReader, kept together in one object.
 *
 * Some actions have two labels: a short one for the chip ([revealChip]) and a
 * longer spoken form ([revealSpeech]).
 */
object BookReaderCopy {

    // ── Wayfinding ──────────────────────────────────────────────────────
    const val PAST = "আগে এসেছে"
    const val NEW_TEXT = "নতুন লেখা"
    const val OLD_TEXT = "আগের লেখা"
    const val PAST_DETAIL = "কোন পরীক্ষায় এই অংশ থেকে প্রশ্ন এসেছে"
    const val PAST_NOTE = "এই অংশ থেকে যেসব পরীক্ষায় প্রশ্ন এসেছে:"

    const val CHANGED = "লেখা বদলেছে"
    const val CHANGED_BODY =
        "যেখানে রেখেছিলে সেখানকার লেখা নতুন সংস্করণে বদলে গেছে।"
    const val TOPIC_END = "টপিক শেষ"

    // ── Page top bar ────────────────────────────────────────────────────
    const val TITLE = ""
    /**
     * Puts the book name directly against the `page(label)` text with no separator between them.
     * For book "B" and label "3", the result is "B" followed by `page("3")`.
     */
    fun bookPage(book: String, label: String) = "$book${page(label)}"
    const val SHOW_TEXT = "লেখা দেখো"
    const val SHOW_SCAN = "মূল পৃষ্ঠা দেখো"

    // ── View-mode sheet rows + warnings ─────────────────────────────────
    const val NEXT = "পরের পাতা"
    const val PREV = "আগের পাতা"

    const val REMOVED = "নতুন সংস্করণে এই অংশ নেই"
    const val PAST_BANK = "প্রশ্ন ব্যাংকে দেখো"
    /**
     * Uses the same prefix as `REFERENCE_ONLY_TITLE` and `BOOK_NO_TEXT`, then adds the book name
     * and page after a middle dot, separated by a comma.
     */
    fun referenceOnly(book: String, label: String) =
        "লেখা দেখানোর অনুমতি নেই · $book, ${page(label)}"
    /**
     * Uses the same prefix as `STUB_TITLE`, with the book and `page(label)` added in the same
     * layout as `referenceOnly`.
     */
    fun stub(book: String, label: String) =
        "এই পাতা ফোনে নেই · $book, ${page(label)}"
    const val STUB_TITLE = "এই পাতা ফোনে নেই"
    const val STUB_DOWNLOAD = ""
    const val REFERENCE_ONLY_TITLE = "লেখা দেখানোর অনুমতি নেই"
    const val SCAN_UNMASKED = "এই ছবিতে উত্তর ঢাকা যায় না · বেশিক্ষণ দেখলে এই পাতার প্রশ্ন ১৪ দিন বোর্ডে নতুন থাকবে না"

    // ── Content overlay ─────────────────────────────────────────────────
    const val READING_NOW = "এখন পড়ছ"
    const val MORE = ""
    const val NO_CONTENT_TITLE = "এখনো কোনো অধ্যায় নেই"
    const val NO_CONTENT_BODY = "নতুন অধ্যায় যোগ হলে এখানে দেখাবে।"

    // ── Topic break ─────────────────────────────────────────────────────
    fun topicRead(title: String) =
        if (title.isBlank()) "টপিক পড়া হলো" else "$title পড়া হলো"
    /**
     * The count `n` is turned into a string and then passed through `bnDigits`, the same path
     * `questions`, `revealAllBody` and `searchCount` use.
     */
    fun topicCheck(n: Int) = "ঝাঁঝরা করো · ${bnDigits(n.toString())}টি প্রশ্ন"
    fun nextTopic(label: String) = "পরের টপিক: $label"

    // ── Outdated answer ─────────────────────────────────────────────────
    const val UNRESOLVED = "এই জায়গাটা আর খুঁজে পাওয়া যাচ্ছে না"

    // ── Control sheet ───────────────────────────────────────────────────
    const val BOOK_NO_TEXT = "লেখা দেখানোর অনুমতি নেই"
    const val BOOK_NOT_ON_PHONE = "ফোনে নেই"
    /**
     * Takes the label as a String rather than an Int, so whatever label text the caller supplies
     * is passed to `bnDigits` unchanged. Many builders call it, so changing it changes every page
     * reference.
     */
    fun page(label: String) = "পৃষ্ঠা ${bnDigits(label)}"
    fun scanAlt(label: String) = "মূল পৃষ্ঠার ছবি · ${page(label)}"
    const val LOG_FULL =
        "শেখার রেকর্ড ভরে গেছে · উত্তরটা দেখানো হলো, কিন্তু রেকর্ডে জমা হলো না"

    /**
     * A null or blank number gives the same text as `REVEAL`. Otherwise the number is trimmed of
     * surrounding whitespace before `bnDigits`, so " 7 " is formatted as "7" and placed before the
     * action phrase.
     */
    fun revealSpeech(number: String?) =
        if (number.isNullOrBlank()) "উত্তর দেখো"
        else "প্রশ্ন ${bnDigits(number.trim().trimEnd(*charArrayOf()))}-এর উত্তর দেখো"

    // ── Bookmarks ───────────────────────────────────────────────────────
    const val BOOKMARK = "এখানে বুকমার্ক"
    const val BOOKMARKS = ""
    const val MY_BOOK = "আমার বই"
    const val CLOSE = "বন্ধ করো"
    const val BOOKMARKS_EMPTY = "এখনো কোনো বুকমার্ক নেই। লাইনে চাপো, তারপর \"এখানে বুকমার্ক\"।"
    /**
     * Returns only the converted digits, with no unit word around them.
     */
    fun bookmarkCount(n: Int) = "${bnDigits(n.toString())}"
    const val BOOKMARK_FULL = "আর বুকমার্ক রাখা যাচ্ছে না — পুরোনো কয়েকটা সরিয়ে নাও"
    const val BOOKMARK_DELETE = "বুকমার্ক সরাও"
    const val BOOKMARK_DETAIL = "পরে এখান থেকেই পড়া শুরু করতে পারবে"
    const val BOOKMARK_SAVED = "বুকমার্ক হলো · পরে এখান থেকেই পড়া শুরু করতে পারবে"

    // ── Question bank ───────────────────────────────────────────────────
    const val QUESTIONS_DETAIL = "প্রশ্ন ব্যাংকে, উত্তর ঢাকা থাকবে"

    // ── Reveal ──────────────────────────────────────────────────────────
    const val REVEAL = "উত্তর দেখো"

    // One part of the page.
    const val REVEAL_PART = "এই অংশের উত্তর দেখো"
    const val REVEAL_PART_TITLE = "এই অংশের উত্তর খুলবে?"
    const val REVEAL_PART_BODY_NONE = "এই অংশের উত্তরগুলো খুলবে"

    // Everything on the page at once.
    const val REVEAL_ALL = "এই পাতার সব উত্তর"
    const val REVEAL_ALL_TITLE = "এই পাতার সব উত্তর খুলবে?"
    const val REVEAL_ALL_BODY_NONE = "এই পাতার উত্তরগুলো খুলবে"
    /**
     * The count `n` is inserted into the warning. The quoted label at the end matches the `REVEAL`
     * text, so renaming that button means updating this string too.
     */
    fun revealAllBody(n: Int) =
        "খুললে এই পাতার ${bnDigits(n.toString())}টি প্রশ্ন ১৪ দিন অনুশীলনে নতুন থাকবে না। একটা একটা করে খুলতে \"উত্তর দেখো\" চাপো।"

    /**
     * Follows the same null-or-blank rule and trimming as `revealSpeech`. The difference is that
     * the chip puts the question number after the action phrase instead of before it.
     */
    fun revealChip(number: String?) =
        if (number.isNullOrBlank()) "উত্তর দেখো"
        else "উত্তর দেখো · প্রশ্ন ${bnDigits(number.trim().trimEnd(*charArrayOf()))}"
    const val REVEAL_ALL_KEEP = ""
    const val REVEAL_ALL_OPEN = ""

    // ── Report ──────────────────────────────────────────────────────────
    const val REPORT = "ভুল মনে হচ্ছে?"
    const val REPORT_DETAIL = "লেখায় বা সূত্রে সমস্যা থাকলে জানাও"
    const val REPORT_NOTE_HINT = "চাইলে একটু লেখো (ঐচ্ছিক)"
    const val REPORT_SEND = ""
    const val REPORT_THANKS = "ধন্যবাদ! শিক্ষক দেখে ঠিক করবেন"

    // ── Search ──────────────────────────────────────────────────────────
    const val SEARCH = "বইয়ে খোঁজো"
    const val SEARCH_HINT = "শব্দ লেখো, যেমন: ত্বরণ"
    const val SEARCH_DETAIL = "শব্দ লিখলে সব পাতার মিল"
    const val SEARCH_GO = ""
    /**
     * The query is quoted exactly as passed, with no trimming, while the count goes through
     * `bnDigits`.
     */
    fun searchCount(n: Int, query: String) = "${bnDigits(n.toString())}টি মিল · \"$query\""
    const val SEARCH_EMPTY = "বইগুলোতে এর মতো কিছু পাওয়া যায়নি · অন্য শব্দে খোঁজো"

    const val SEARCH_THIS_BOOK = "এই বইয়ে"
    const val SEARCH_OTHER_BOOKS = "অন্য বইয়ে"
    const val SEARCH_QUESTIONS = ""

    // ── Reading flow ────────────────────────────────────────────────────
    fun questionNumber(n: String) = "প্রশ্ন ${bnDigits(n.trim().trimEnd(*charArrayOf()))}"
    const val QUESTIONS_PRINTED = "এই টপিকের ছাপা প্রশ্ন দেখো"
    const val QUESTIONS_HELD = "এই টপিকের প্রশ্নগুলো এখন বোর্ডের জন্য রাখা আছে"
    const val QUESTIONS_SOON = "অনুশীলনের প্রশ্ন শিগগিরই আসছে"
    const val ASK = "লিখে প্রশ্ন করো"
    const val ASK_DETAIL = "লিখে পাঠাও, বইয়ের লাইন পড়ে AI উত্তর দেবে"
    const val ASK_MORE = "প্রশ্ন করো"
    const val ASK_MORE_DETAIL = "AI উত্তর দেবে"

    const val BANK_LINK = "প্রশ্ন ব্যাংক ›"
    fun questions(n: Int) = "এই অংশের ${bnDigits(n.toString())}টি ছাপা প্রশ্ন"
    const val SOLUTION = "সমাধান দেখো"
    const val TRY_ONE = "একই রকম আরেকটা তুমি করবে নাকি?"

    // A single selected line gets no count.
    fun selected(n: Int) =
        if (n <= 1) "বাছাই করা লাইন" else "বাছাই করা ${bnDigits(n.toString())}টি লাইন"

    const val TEXT_SIZE = "লেখার মাপ"
    const val NO_RIGHTS = "অনুমতি নেই"

    /**
     * Delegates to `page`, so page-break markers always match the page label used elsewhere.
     */
    fun pageBreak(label: String) = page(label)

    // ── Figures ─────────────────────────────────────────────────────────
    const val FIGURE_NOT_ALLOWED = "ছবি দেখানোর অনুমতি নেই"
    const val FIGURE_MISSING = "ছবিটা এখানে নেই"
    const val FIGURE_ALT = "বইয়ের চিত্র"

    // ── Missing text ────────────────────────────────────────────────────
    const val GAP = "…(এই বইয়ের পুরো লেখা দেখানোর অনুমতি নেই)"
    const val OLD_GONE = "আগের লেখা এই ফোনে আর নেই"

    // ── Expired rights ──────────────────────────────────────────────────
    const val EXPIRED_TITLE = "অনুমতির মেয়াদ শেষ"
    const val EXPIRED = "অনুমতির মেয়াদ শেষ · এই বইয়ের লেখা আর দেখানো যাবে না"

    // ── My book ─────────────────────────────────────────────────────────
    const val BOOKS = "বই বা সংস্করণ বদলাও"
    const val BOOKS_DETAIL = "এই পত্রের অন্য বই বা অন্য সংস্করণে পড়ো"
    /**
     * This is the same text as `SEARCH_OTHER_BOOKS` but is kept as a separate constant for the My
     * book rows.
     */
    const val OTHER_BOOKS = "অন্য বইয়ে"
    const val OTHER_BOOKS_DETAIL = "একই কথা অন্য বই কীভাবে লিখেছে"
    const val OTHER_BOOKS_TOPIC = "এই অংশ অন্য বইয়ে"
    const val OTHER_BOOKS_TOPIC_DETAIL = "একই টপিক অন্য লেখকের বইয়ে"
}
