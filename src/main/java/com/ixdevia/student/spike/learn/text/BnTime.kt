/*
 * Builds a Bangla time phrase from an hour and minute. phrase wraps both values into range, takes
 * the part of day from partOfDay, shows a 12-hour count in Bangla digits, and adds minutes only
 * when they are nonzero.
 */
package com.ixdevia.student.spike.learn.text

/**
 * Bangla time phrase composition from (hour, minute).
 */
object BnTime {
    fun partOfDay(hour: Int): String {
        // Adding 24 before the second modulo keeps negative hours in 0..23, e.g. -1 becomes 23,
        // which is night.
        val h = ((hour % 24) + 24) % 24
        return when (h) {
            in 4..5 -> "ভোর"
            in 6..11 -> "সকাল"
            in 12..14 -> "দুপুর"
            in 15..17 -> "বিকেল"
            in 18..19 -> "সন্ধ্যা"
            else -> "রাত"          // 20–3 inclusive
        }
    }

    /** "<part> <12h>টা [<min> মিনিট]" — e.g. 12:35 → "দুপুর ১২টা ৩৫ মিনিট". */
    fun phrase(hour: Int, minute: Int): String {
        val h = ((hour % 24) + 24) % 24
        // Hours 0 and 12 both show as 12, so 0:00 reads "রাত ১২টা".
        val h12 = (h % 12).let { if (it == 0) 12 else it }
        val base = "${partOfDay(h)} " + bnDigits(h12.toString()) + "টা"
        val m = ((minute % 60) + 60) % 60
        return if (m == 0) base else base + " " + bnDigits(m.toString()) + " মিনিট"
    }
}
