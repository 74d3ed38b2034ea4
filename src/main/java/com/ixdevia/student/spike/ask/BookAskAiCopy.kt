package com.ixdevia.student.spike.ask

import com.ixdevia.student.spike.learn.text.bnDigits

/**
 * Copy for the AI surface of ask.
 */
object BookAskAiCopy {
    const val AI_TITLE = "প্রশ্ন করো"

    const val AI_OFF = "AI এখন বন্ধ"

    const val AI_OFFLINE = "ইন্টারনেট নেই"

    const val AI_SELECT_FIRST = "এই বইয়ে AI শুধু বাছাই করা লাইন পড়ে · লাইন বেছে নিয়ে জিজ্ঞেস করো"

    /**
     * Unlike AI_SELECT_FIRST, this covers a question for which no book line is allowed to be sent.
     */
    const val AI_NO_ALLOWED = "এই প্রশ্নের জন্য পাঠানোর মতো বইয়ের লাইন নেই · লাইন বেছে নিয়ে জিজ্ঞেস করো"

    /** Composer placeholder. */
    const val AI_PLACEHOLDER = "প্রশ্ন লেখো"

    const val AI_MIC = "বলে প্রশ্ন করো"

    const val AI_MIC_STOP = "শোনা থামাও"

    const val AI_SEND = "প্রশ্ন পাঠাও"

    const val AI_THINKING = "AI উত্তর লিখছে"

    const val AI_TIMEOUT = "উত্তর আসতে বেশি সময় লাগছে · আবার চেষ্টা করো"

    const val AI_FAILED = "AI উত্তর আনা গেল না"

    const val AI_RETRY = "আবার চেষ্টা করো"

    const val AI_NOT_IN_BOOK = "বইয়ের লাইনে এর উত্তর পাওয়া গেল না · অন্যভাবে জিজ্ঞেস করো"

    const val AI_UPDATE_BOOK = "বইটা হালনাগাদ করো, তারপর আবার জিজ্ঞেস করো"

    const val AI_BOOK_OFF = "এই বইয়ের লেখা AI-তে পাঠানো বন্ধ আছে"

    const val AI_HINT = "বইয়ের লাইন নিয়ে যা জানতে চাও, লিখে পাঠাও"

    const val AI_DECLINED = "এই প্রশ্নের উত্তর এখানে দেওয়া যাবে না · বইয়ের বিষয়ে জিজ্ঞেস করো"

    const val AI_MORE_WORDS = "আরেকটু বিস্তারিত লেখো"

    /** Turn-type label on a reply. */
    const val TYPE = "AI উত্তর"

    /**
     * Every header and reply-origin string ends with the same "not printed text" clause, so new
     * variants should keep it.
     */
    const val HEADER = "বইয়ের লাইন পড়ে AI উত্তর · ছাপা লেখা নয়"

    /** Reply origin. */
    const val SOURCE = "AI · বইয়ের লাইন পড়ে লেখা · ছাপা লেখা নয়"

    /** Reply origin when outside explanation joined the book lines. */
    const val SOURCE_MIXED = "AI · বইয়ের লাইন আর বাইরের ব্যাখ্যা · ছাপা লেখা নয়"

    /** Reply origin for an explanation from outside the book. */
    const val SOURCE_GENERAL = "AI · বইয়ের বাইরের ব্যাখ্যা · ছাপা লেখা নয়"

    /** Reply origin naming how many book lines were read. */
    fun sourceMulti(n: Int) = "AI · " + bnDigits(n.toString()) + "টি বইয়ের লাইন পড়ে লেখা · ছাপা লেখা নয়"

    /** Chapter prefix on a reply. */
    const val CHAPTER = "অধ্যায়: "

    /**
     * Citation text used in place of CITE_PAGE plus a number when there is no page.
     */
    const val CITE_NO_PAGE = "বইয়ে দেখো"

    /** Citation page prefix. */
    const val CITE_PAGE = "পৃ. "

    /**
     * Same " · " separator the other strings here use between clauses.
     */
    const val CITE_SEP = " · "

    /** Page label with the page number in Bangla digits. */
    fun quotePage(page: String) = "পৃষ্ঠা " + bnDigits(page)

    /** Topic prefix. */
    const val TOPIC = "টপিক: "

    const val EXPLAIN_QUERY = "এই প্রশ্নটা আরও বুঝিয়ে বলো"
}
