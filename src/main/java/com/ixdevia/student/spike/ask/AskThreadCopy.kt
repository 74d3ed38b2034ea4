/*
 * Holds the Bengali user-facing text for an AI question-and-answer thread about book lines, topics
 * and practice questions, as one object of fixed strings plus small formatters. Every number shown
 * to the user passes through bnDigits before it is spliced into text. The formatters hold no state
 * and only build strings from their arguments. The non-const vals are computed once, in
 * declaration order, when the object is first used, so any val that reads another must come after
 * it.
 */
package com.ixdevia.student.spike.ask

import com.ixdevia.student.spike.learn.text.bnDigits

object AskThreadCopy {
    // ── Quick-start chips & modes ───────────────────────────────────────────────
    val STARTERS_LINE = listOf("এই লাইনটা সহজ করে বুঝিয়ে দাও", "একটা উদাহরণ দাও", "পরীক্ষায় কীভাবে আসে?")
    /**
     * The first and second entries are separate literals with the same text as HINT_CHIP and
     * CHECK_MINE. Editing one of them leaves the matching copy unchanged.
     */
    val STARTERS_MCQ = listOf("একটা হিন্ট দাও (উত্তর না বলে)", "আমার উত্তর মিলিয়ে দেখো", "এই অংশের মূল কথাটা কী?")
    val STARTERS_TOPIC = listOf("এই টপিকের মূল কথা কী?", "একটা উদাহরণ দাও", "পরীক্ষায় কীভাবে আসে?")
    val STARTERS_QUESTION = listOf("আরও সহজ করে বলো", "একটা উদাহরণ দাও", "পরীক্ষায় কীভাবে আসে?")
    const val EXAMPLES = "যেমন জিজ্ঞেস করতে পারো"
    const val CHECK_MINE = "আমার উত্তর মিলিয়ে দেখো"
    const val INTRO_TOPIC = "AI এই টপিকের বইয়ের লেখা পড়ে উত্তর দেবে, ছাপা লেখা নয়। বইয়ে ঢাকা উত্তর বলে দেবে না, পথ দেখাবে।"
    const val INTRO_PLAIN = "AI বইয়ের এই লাইন আর আশেপাশের লেখা পড়ে উত্তর দেবে, ছাপা লেখা নয়। বইয়ে ঢাকা উত্তর বলে দেবে না, পথ দেখাবে।"
    const val INTRO = "AI বইয়ের এই লাইন আর আশেপাশের লেখা পড়ে উত্তর দেবে, ছাপা লেখা নয়। বইয়ে ঢাকা উত্তর বলে দেবে না, পথ দেখাবে, আর তোমার উত্তর মিলিয়ে দেখবে।"
    const val PLACEHOLDER_LINE = "এই লাইন নিয়ে প্রশ্ন লেখো"
    const val PLACEHOLDER_TOPIC = "এই টপিক নিয়ে প্রশ্ন লেখো"
    const val PLACEHOLDER_REPLY = "জবাব দাও বা আরও প্রশ্ন করো"
    const val ASK_MORE = "আরও জিজ্ঞেস করো"
    /**
     * This is a val rather than a const because it calls bnDigits at initialisation. The "10" is
     * fixed text and is not derived from any counter in this object; CAPPED_VOICE repeats the same
     * literal.
     */
    val CAP_TITLE = "এই আলাপে ${bnDigits("10")}টি প্রশ্ন হয়ে গেছে"
    const val LABEL_LOCAL_MCQ = "বইয়ের উত্তরের সাথে মিলিয়ে দেখা"
    const val LABEL_LOCAL_CHECK = "AI-এর প্রশ্নের উত্তর মিলিয়ে দেখা"

    /**
     * The count is converted with toString and then bnDigits, so labelBooks(3) embeds the
     * converted form of "3" before the fixed suffix.
     */
    fun labelBooks(n: Int): String = "AI উত্তর · ${bnDigits(n.toString())}টি বই দেখে লেখা"

    // ── Send & progress ─────────────────────────────────────────────────────────
    const val SEND = "পাঠাও"
    const val THINKING = "AI উত্তর লিখছে"
    fun left(n: Int): String = "এই আলাপে আর ${bnDigits(n.toString())}টি প্রশ্ন করা যাবে"
    const val CAPPED = "এই আলাপে আর প্রশ্ন করা যাবে না · নতুন আলাপ শুরু করো"
    const val CONFIRM_TITLE = "নতুন আলাপ শুরু করবে?"
    const val CONFIRM_BODY = "এই আলাপটা মুছবে না, “আগের আলাপ”-এ থাকবে।"
    const val NEW_START = "নতুন আলাপ শুরু করো"
    const val NEW_ANSWER = "নতুন উত্তর"

    // ── Quiz & reveal ───────────────────────────────────────────────────────────
    const val WITHHELD = "এটা বইয়ে ঢাকা উত্তরের প্রশ্ন · আগে নিজে চেষ্টা করো"
    const val REVEAL = "উত্তর দেখো"
    const val BOOK_ANSWER = "বইয়ে উত্তর দেখো"
    const val CONTINUE = "লিখে চালিয়ে যাও"
    const val DONE_PILL = "উত্তর এসেছে · দেখো"
    const val CANT_LISTEN = "এখন শোনা যাচ্ছে না"

    // ── Quoted line block ───────────────────────────────────────────────────────
    fun quoteLine(book: String?, page: String?, line: Int?): String =
        listOfNotNull(
            book?.takeIf { it.isNotBlank() },
            page?.let { "পৃষ্ঠা ${bnDigits(it)}" },
            line?.let { "লাইন ${bnDigits(it.toString())}" },
        ).joinToString(" · ")
    const val QUOTE_OPEN = "আশেপাশের লাইনসহ দেখো"
    const val QUOTE_CLOSE = "ছোট করো"
    const val FULL = "পুরোটা ›"
    const val GO_LINE = "বইয়ের এই লাইনে যাও ›"

    // ── Retry / failure ─────────────────────────────────────────────────────────
    const val ASK_AGAIN = "আবার জিজ্ঞেস করো"
    const val BUSY = "আগের উত্তরটা আসুক, তারপর আবার জিজ্ঞেস করো।"
    const val FAILED_TITLE = "উত্তর আসেনি"
    const val FAILED_BODY = "নেট সংযোগ দেখে আবার চেষ্টা করো। তোমার প্রশ্নটা রাখা আছে।"
    const val FAILED_BODY_LATER = "একটু পরে আবার চেষ্টা করো। তোমার প্রশ্নটা রাখা আছে।"
    const val TIMEOUT_TITLE = "উত্তর আসতে বেশি সময় লাগছে"
    const val TIMEOUT_BODY = "নেট ঠিক আছে, AI-এর দেরি হচ্ছে। আবার চেষ্টা করো, তোমার প্রশ্নটা রাখা আছে।"
    const val RETRY = "আবার চেষ্টা করো"

    // ── AI answer source labels ─────────────────────────────────────────────────
    const val LABEL_AI = "AI উত্তর"
    const val LABEL_BOOK = "AI উত্তর · বই দেখে লেখা"
    const val LABEL_FOLLOW = " · আগের আলাপ ধরে"
    const val LABEL_GENERAL = "AI উত্তর · বইয়ের বাইরের ব্যাখ্যা"
    const val LABEL_MIXED = "AI উত্তর · বই আর বাইরের ব্যাখ্যা"
    const val LABEL_CARE = "AI · পড়ার বাইরের কথা"
    const val GUARD = "উত্তর ঢাকা · শুধু পথ দেখাচ্ছি"
    const val YOUR_QUESTION = "তোমার প্রশ্ন"
    const val YOUR_FOLLOW_UP = "তোমার প্রশ্ন · আগের কথার সূত্র ধরে"

    // ── Care / crisis ───────────────────────────────────────────────────────────
    const val CARE_FALLBACK = "একটু থামো, একটু বিরতি নাও। যাকে ভরসা করো, তার সাথে কথা বলো। ফিরে এলে একদম ছোট একটা অংশ দিয়ে আবার শুরু করব।"
    const val URGENT_BODY = "তুমি যা লিখেছ, সেটা খুব গুরুত্বপূর্ণ, আর তুমি একা নও। এখনই এমন কাউকে বলো যাকে ভরসা করো: বাবা-মা, পরিবারের কেউ, বন্ধু বা শিক্ষক। নিজের ক্ষতি হতে পারে মনে হলে এখনই ৯৯৯-এ ফোন করো। পড়া পরে হবে; আগে তুমি।"

    // ── Toolbar & pills ─────────────────────────────────────────────────────────
    const val HISTORY = "আগের আলাপ"
    const val NEW = "নতুন আলাপ"
    const val BACK = "ফিরে যাও"
    const val KEEP = "থাক"
    const val NONE_YET = "এখনো কিছু নেই"
    const val PILL_CLOSE = "বন্ধ করো"
    const val RETURN_PILL = "আলাপে ফিরে যাও"
    const val HINT_CHIP = "একটা হিন্ট দাও (উত্তর না বলে)"
    const val HINT_FOLLOW = "ওপরের উত্তর ধরে, যেমন: “কেন?” বা “আরও সহজ করে বলো”"
    const val HINT_NEW = "নতুন আলাপ · আগেরটা ‘আগের আলাপ’-এ"

    // ── Reveal / checking / follow-up wording ───────────────────────────────────
    fun revealed(key: String, text: String): String = "উত্তর: ($key) $text · বইয়েও খোলা হলো"
    fun already(label: String): String = "হ্যাঁ, ($label)-ই ঠিক।"
    /**
     * The wrong pick and the book's key are each shown as a parenthesised label followed by its
     * text.
     */
    fun alreadyWrong(label: String, text: String, key: String, keyText: String): String =
        "($label) $text হয়নি। বইয়ের উত্তর: ($key) $keyText"
    fun right(label: String, text: String): String = "সাবাশ! ঠিক ধরেছ: ($label) $text"
    fun wrong(label: String, text: String): String =
        "($label) $text হয়নি। আবার চেষ্টা করে লিখে পাঠাও।"
    fun wrongAgain(label: String, text: String): String =
        "($label) $text হয়নি। দুবার চেষ্টা করেছ; চাইলে এখন উত্তরটা খুলে দেখো।"
    fun why(label: String): String = "কেন ($label) ঠিক?"

    // ── Lesson steps (check the reading) ────────────────────────────────────────
    const val PROMPT = "ঠিক আছে, তোমার উত্তরটা লিখে পাঠাও: অপশনের অক্ষর (যেমন ‘গ’) বা যে মান এসেছে। আমি মিলিয়ে দেখব, উত্তর বলে দেব না।"
    /**
     * A null unit adds nothing, so no stray space appears before the closing danda. A unit such as
     * "cm" is appended after a single space.
     */
    fun checkRight(value: String, unit: String?): String =
        "সাবাশ! একদম ঠিক, $value${unit?.let { " $it" } ?: ""}।"
    /**
     * Trailing dandas, periods and spaces are stripped from why, so the template's own danda is
     * not doubled. For example, "ভুল একক।" becomes "ভুল একক" before the hint is added.
     */
    fun checkTrap(value: String, why: String, hint: String): String =
        "$value হলো ${why.trimEnd('।', '.', ' ')}। $hint"
    fun checkWrong(value: String, hint: String): String =
        "$value হয়নি। $hint তারপর আবার লিখে পাঠাও।"
    fun checkHelp(hint: String): String = "হিন্ট: $hint তারপর লিখে পাঠাও।"
    const val CHECK_FINAL = "এবার পুরোটা দেখাই:"
    const val CHECK_FINAL_TAIL = "পরের বার নিজে চেষ্টা করো; আটকালে জিজ্ঞেস করো।"

    // ── History, pages, guard copy ──────────────────────────────────────────────
    const val CAP_BODY = "নতুন আলাপ শুরু করলে AI শুরু থেকে গুছিয়ে উত্তর দিতে পারবে। এই আলাপটা “আগের আলাপ”-এ থাকবে।"
    const val HISTORY_EMPTY = "এখনো কোনো আলাপ নেই। বইয়ের লাইনে চাপো, তারপর মুখে বা লিখে জিজ্ঞেস করো।"
    const val HISTORY_NOTE = "যে লাইন নিয়ে জিজ্ঞেস করেছিলে, সেই আলাপ এখান থেকে আবার খোলো, যেখানে থেমেছিলে সেখান থেকে।"
    const val MORE_WORDS = "আরেকটু খুলে লেখো, যেমন: এই টপিকের মূল কথা কী?"
    const val DICTATED = "মুখে বলা · ঠিক করে পাঠাও"
    const val VOICE_MARK = "মুখে বলা"
    const val FIX = "ভুল শুনেছ? ঠিক করো"
    const val SOLUTION = "বইয়ের সমাধান"
    /**
     * Produces the same page label that quoteLine builds for its page part.
     */
    fun page(p: String): String = "পৃষ্ঠা ${bnDigits(p)}"
    const val TOPIC = "টপিক"
    const val TOPIC_TAIL = "পুরো টপিক থেকে খুঁজে AI উত্তর দেবে"
    /**
     * Blank or null title and book are dropped and the rest are joined with ", ". With neither
     * present, only the tail is returned. That tail is a separate literal matching TOPIC_TAIL.
     */
    fun topicText(title: String?, book: String?): String {
        val base = listOfNotNull(title?.takeIf { it.isNotBlank() }, book?.takeIf { it.isNotBlank() }).joinToString(", ")
        return if (base.isEmpty()) "পুরো টপিক থেকে খুঁজে AI উত্তর দেবে" else "$base · পুরো টপিক থেকে খুঁজে AI উত্তর দেবে"
    }
    const val MIC = "বলে লেখো"
    const val MIC_OFF = "মাইক বন্ধ করো"
    const val STOP = "থামাও"
    const val STOPPED = "থামানো হয়েছে"
    const val GUARD_PRACTICE = "অনুশীলনের প্রশ্ন · শুধু পথ দেখাচ্ছি"
    const val LISTENING = "বলো, শুনছি…"
    const val LISTENING_SUB = "যা বলবে, লেখা হয়ে বক্সে বসবে; দেখে তারপর পাঠাবে"
    const val DOCK = "এরপর জিজ্ঞেস করতে পারো"
    fun turns(n: Int): String = "${bnDigits(n.toString())}টি প্রশ্ন"
    fun alaps(n: Int): String = "${bnDigits(n.toString())}টি আলাপ · আবার খোলো"
    val CAPPED_VOICE = "এই আলাপে ${bnDigits("10")}টি প্রশ্ন হয়ে গেছে · নতুন আলাপে আবার মুখে বলা যাবে"

    // Relative age of a conversation from its elapsed milliseconds.
    fun ago(ms: Long): String {
        val minutes = ms / 60000
        return when {
            minutes < 1L -> "এইমাত্র"
            minutes < 60L -> "${bnDigits(minutes.toString())} মিনিট আগে"
            minutes < 1440L -> "${bnDigits((minutes / 60).toString())} ঘণ্টা আগে"
            // This tier covers 24 up to 48 hours as a fixed word, so the day count below starts at
            // 2.
            minutes < 2880L -> "গতকাল"
            else -> "${bnDigits((minutes / 1440).toString())} দিন আগে"
        }
    }
    const val COPY = "উত্তর কপি করো"
    const val COPIED = "উত্তর কপি হলো"
    const val COPY_SUFFIX = "(Boial AI উত্তর · ছাপা লেখা নয়)"
    const val ANNOUNCE = "AI উত্তর এসেছে"
    const val ANNOUNCE_DONE = "উত্তর এসেছে"

    // ── Thread strip ────────────────────────────────────────────────────────────
    fun lineAlap(n: Int): String = "এই লাইনের আলাপ · ${turns(n)}"
    /**
     * The strip formatters wrap the question in curly quotes and do not trim or shorten it.
     */
    fun stripStart(q: String): String = "শুরু: “$q”"
    fun stripEarlier(n: Int): String = "আগের ${bnDigits(n.toString())}টি ›"
    fun stripOld(q: String): String = "আগের আলাপ: “$q”"
    fun stripCount(n: Int): String = "${bnDigits(n.toString())}টি ›"

    // ── Care-mode constants ─────────────────────────────────────────────────────
    val CARE_CHIPS = listOf(STARTERS_QUESTION[0], STARTERS_QUESTION[1])
    const val EMERGENCY_DESCRIPTION = "৯৯৯-এ ফোন করো"
    const val EMERGENCY = "৯৯৯"
    const val STOP_DESCRIPTION = "উত্তর থামাও"
    const val ANALOGY = "উপমা · বইয়ে নেই"

    /**
     * Being const, this value is inlined at each use site, so branches on it are fixed at compile
     * time.
     */
    const val HELPLINE_CONFIRMED = false
    const val HELPLINE_NOTE = "এই নম্বরটি আবার যাচাই করা হচ্ছে; জরুরি হলে ৯৯৯"
}
