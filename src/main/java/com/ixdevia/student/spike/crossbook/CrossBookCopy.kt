/*
 * Holds the Bengali copy for the cross-book views as constants, plus small formatters that join
 * names, counts and page labels with " · " after passing any numbers through bnDigits.
 */
package com.ixdevia.student.spike.crossbook

import com.ixdevia.student.spike.learn.text.bnDigits

/** Bengali text for the cross-book views. */
object CrossBookCopy {
    const val NO_CONTENT_TITLE = "এখনো কোনো অধ্যায় নেই"
    const val NO_CONTENT_BODY = "নতুন অধ্যায় যোগ হলে এখানে দেখাবে।"
    const val ALL_BOOKS = "সব বইয়ে"
    const val MY_BOOK = "আমার বই"
    const val LIMIT = "আরও দেখাতে অনুমতি নেই"
    const val REPORT = "ভুল মনে হচ্ছে?"
    const val GO_TO_PAGE = "এই পাতায় যাও"
    const val SEE_ALL_BOOKS = "সব বইয়ে দেখো"
    const val TOPIC_QUESTIONS = "এই টপিকের ছাপা প্রশ্ন"
    const val OTHER_BOOKS = "অন্য বইয়ে"
    const val NOT_ON_PHONE = "এই বইয়ের অংশ ফোনে নেই · নামাও"
    const val NOTHING_MAPPED =
        "এই টপিকের কোনো অংশ এখনো বইগুলো থেকে বসানো হয়নি"
    const val ONLY_HERE = "শুধু এই বইয়ে"
    const val KIND_OTHER = "অন্যান্য"
    const val DOWNLOAD = "নামাও"
    const val CLOSE = "বন্ধ করো"
    const val NOTE =
        "একই কথা অন্য বই কীভাবে লিখেছে। ছুঁলে সেই পাতায় যাবে।"
    const val TITLE_SUFFIX = " · সব বইয়ে"       // appended to the topic in title()

    /**
     * The book count is always the first segment; the unmapped and unreviewed segments are added
     * only when positive, so scope(3, 0, 2) yields two segments and scope(3, 0, 0) yields one.
     */
    fun scope(books: Int, unmapped: Int, unreviewed: Int): String = buildList {
        add(bn(books) + "টি বই")
        if (unmapped > 0) add(bn(unmapped) + "টি অংশ এখনো কোনো টপিকে বসানো হয়নি")
        if (unreviewed > 0) add(bn(unreviewed) + "টি যাচাই বাকি")
    }.joinToString(" · ")

    fun title(topic: String): String = topic + TITLE_SUFFIX

    /**
     * An empty page gives the bare book name, with no separator or page label.
     */
    fun source(book: String, page: String): String =
        if (page.isEmpty()) book else "$book · পৃষ্ঠা ${bnDigits(page)}"

    fun moreBooks(n: Int): String = "আরও " + bn(n) + "টি বইয়ে আছে · নামাও"

    /**
     * The prefix is always present; as in source, an empty page drops the page part entirely.
     */
    fun reference(book: String, page: String): String =
        "এই বইয়ের লেখা দেখানোর অনুমতি নেই · " +
            book + if (page.isEmpty()) "" else ", পৃষ্ঠা ${bnDigits(page)}"

    /**
     * Formats the decimal toString of n, so the digit conversion is shared with the string-based
     * page labels.
     */
    private fun bn(n: Int): String = bnDigits(n.toString())
}
