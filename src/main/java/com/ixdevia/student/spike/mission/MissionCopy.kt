/*
 * Holds the learner-facing text as constants and as small builders that splice values into fixed
 * sentences. Counts go through n, which renders the decimal digits via bnDigits. date turns a
 * hyphenated day key into day plus month name, and falls back to the raw input. Builders that take
 * a date or pages string insert it as given, so callers decide whether to pass it through date
 * first.
 */
package com.ixdevia.student.spike.mission

import com.ixdevia.student.spike.ui.bnDigits

/**
 * All Mission learner-facing strings (Bengali-first).
 */
object MissionCopy {
    // ── Home / CTA ──────────────────────────────────────────────────────────
    const val DUE_BADGE = "রিভিশন বাকি"
    /**
     * Blank or whitespace-only page text returns null so the caller can drop the subtitle. Any
     * other value is prefixed to the pages string unchanged.
     */
    fun ctaReadSub(pages: String): String? = if (pages.isBlank()) null else "পৃষ্ঠা $pages"
    fun questions(k: Int): String = "${n(k)}টি প্রশ্ন"
    const val READ_DONE = "পড়া হয়ে গেছে"
    const val PRACTICE = "অনুশীলন চালিয়ে যাও (‘পারি’ হবে কাল)"
    const val BACK_TO_MAP = "ম্যাপে ফিরে যাও"
    const val OTHER_TOPIC = "ম্যাপ থেকে অন্য টপিক ধরি"
    fun waitFresh(date: String): String =
        "এই টাইপের নতুন প্রশ্ন $date থেকে পাওয়া যাবে — ততক্ষণ অন্য টাইপ বা টপিকের রিভিশন করো।"

    // "wait" CTA state
    const val WAIT_NEXT_DAY = "‘পারি’ হতে দুই আলাদা দিনে ঠিক উত্তর লাগে — কাল এসো!"

    // ── Daily-state copy (Home + practice) ──────────────────────────────────
    const val STATE_CLOSED = "পারি!"
    const val STATE_CLOSED_DUE = "পারি! রিভিশনের সময় হয়েছে — একবার অনুশীলন করে নাও।"
    fun stateClosedNext(date: String): String = "পারি! পরের রিভিশন: $date।"
    /**
     * Zero and negative day counts both fall into the "today" branch. For example, 5 becomes n(5)
     * followed by the days-ago wording.
     */
    fun stateClosedMaintenance(days: Int): String =
        "পারি! শেষ যাচাই: ${if (days <= 0) "আজ" else "${n(days)} দিন আগে"}।"
    const val STATE_REOPENED =
        "রিভিশনে একবার আটকে গেছে — অর্জন মুছে যায়নি, শুধু আরেকবার পারতে হবে। কাল একটা রিভিশনের প্রশ্ন আসবে।"
    const val STATE_SCRATCH_TOMORROW = "কাল আবার পারলেই ‘পারি’ হয়ে যাবে!"
    const val STATE_EMPTY = "এখনো ঠিক উত্তর হয়নি।"

    // ── Shared share / celebration copy ─────────────────────────────────────
    fun shareText(topic: String, date: String): String =
        "Boial-এ \"$topic\" টপিকের সব টাইপ পেরে টপিকটা আয়ত্ত করেছি! ($date)"
    const val SHARE_CTA = "বন্ধুদের দেখাও"
    const val SHARE_CHOOSER = "কোথায় শেয়ার করবে?"
    const val CHIP_SKIPPED = "জানি না"
    const val CHIP_HELPED = "সাহায্যে"
    const val CHIP_GUESS = "আন্দাজ"
    // Spoken versions of the chips.
    const val CHIP_SURE_SPOKEN = "ঠিক, নিশ্চিত"
    const val CHIP_GUESS_SPOKEN = "ঠিক, আন্দাজে"
    const val CHIP_WRONG_SPOKEN = "ভুল হয়েছিল"

    // ── Progress / mastery badge ────────────────────────────────────────────
    const val CHIP_SURE = "নিশ্চিত"
    const val CHIP_WRONG = "ভুল"

    // ── Boss / Capstone ─────────────────────────────────────────────────────
    const val CTA_BOSS = "বস চ্যালেঞ্জ শুরু করো"
    const val BOSS_AGAIN = "আরেকটা বস চ্যালেঞ্জ"
    const val BOSS_GUESSED = "সব অংশ ঠিক হয়েছে! শুধু কিছু অংশ আন্দাজে ছিল — নিশ্চিত হয়ে আরেকবার দিলেই পাস।"
    const val BOSS_FAILED = "এখনো না — কিন্তু দেখো কোথায় আটকেছিলে:"
    const val BOSS_LAST = "শেষ বস চ্যালেঞ্জ"
    /**
     * When XP is zero or negative, the "+… XP" suffix is dropped. For example, 20 appends "+",
     * n(20) and " XP" after the victory text.
     */
    fun bossPassed(xp: Int): String =
        if (xp > 0) "বুলস আই! বস চ্যালেঞ্জ জিতেছ · +${n(xp)} XP" else "বুলস আই! বস চ্যালেঞ্জ জিতেছ"

    // ── Seal-not-yet empty state ────────────────────────────────────────────
    const val SEAL_NOT_YET_TITLE = "এই টপিক এখনো আয়ত্ত হয়নি"
    const val SEAL_NOT_YET_BODY = "সব টাইপ পেরে একটা বস চ্যালেঞ্জ জিতলেই টপিক আয়ত্ত হবে।"

    const val TOPIC_MISSING_TITLE = "টপিকটা খুঁজে পাইনি"
    const val TOPIC_MISSING_BODY = "এই টপিকের অধ্যায়টা ফোনে আর নেই, বা নতুন সংস্করণে এর নাম বদলেছে।"

    // ── Date / number formatting ────────────────────────────────────────────
    private val MONTHS = listOf(
        "জানুয়ারি", "ফেব্রুয়ারি", "মার্চ", "এপ্রিল", "মে", "জুন",
        "জুলাই", "আগস্ট", "সেপ্টেম্বর", "অক্টোবর", "নভেম্বর", "ডিসেম্বর",
    )

    /** A number in Bengali digits. */
    fun n(i: Int): String = bnDigits(i.toString())

    /** A `yyyy-MM-dd` day key as "d month" in Bengali; anything else is returned unchanged. */
    fun date(day: String): String {
        // For a key like "x-03-07", the split gives three parts. The year part is never read, m
        // parses to 3 and d to 7, so leading zeros drop. The result is n(7) followed by MONTHS[2].
        val p = day.split('-')
        // A missing or non-numeric month part, such as input with no hyphen, returns the original
        // string.
        val m = p.getOrNull(1)?.toIntOrNull() ?: return day
        val d = p.getOrNull(2)?.toIntOrNull() ?: return day
        // This guards the MONTHS lookup, since a month of 0 or 13 would make m - 1 fall outside
        // the twelve entries.
        if (m !in 1..12) return day
        return "${n(d)} ${MONTHS[m - 1]}"
    }
}
