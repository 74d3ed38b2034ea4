/*
 * Produces the board's Bangla copy. Fixed labels cover rings and cell flags, and the count
 * messages pass their numbers through bnDigits before placing them in the text. sealNote builds
 * the mastery summary from three counts.
 */
package com.ixdevia.student.spike.ui.board

import com.ixdevia.student.spike.ui.bnDigits

object BoardCopy {
    const val RING_KA_KHA = "ক–খ ও সংক্ষিপ্ত"
    const val RING_GA = "গ ও লিখিত সমস্যা"
    const val RING_GHA = "ঘ"
    const val RING_MCQ = "MCQ"
    const val THIN = "শুধু অনুশীলন"
    const val SHORT_ONLY = "সংক্ষিপ্ত সিলেবাস · নোটিশ দেখো"
    const val SHORT_ONLY_TAG = "সংক্ষিপ্ত সিলেবাস"
    const val SYLLABUS_EXCLUDED = "এ বছরের সিলেবাসে নেই"
    const val NO_QUESTIONS = "প্রশ্ন নেই"
    const val POOL_SHRUNK = "প্রশ্ন কমে গেছে · শুধু রিভিশন"
    const val SELF_CHECKED = "নিজে মিলিয়ে"

    /**
     * Converts k to its decimal string first and passes that string to bnDigits.
     */
    fun noQuestionCells(k: Int): String = "${bnDigits(k.toString())}টা টাইপে প্রশ্ন নেই"

    /**
     * The date is inserted exactly as passed, with no formatting or digit conversion.
     */
    fun freshFrom(date: String): String = "নতুন প্রশ্ন $date থেকে"

    /**
     * The seal announcement: cells with few or no questions are named, never counted as
     * mastered.
     */
    fun sealNote(sealCells: Int, thinCells: Int, noneCells: Int): String {
        var note = "আয়ত্তের হিসাব ${bnDigits(sealCells.toString())}টা টাইপ নিয়ে"
        // The case where both counts are positive is checked first, so it wins over the
        // single-count branches. When both counts are zero or less, only the base sentence is
        // returned. For example, (5, 2, 0) produces the base text plus only the clause about few
        // questions.
        when {
            thinCells > 0 && noneCells > 0 ->
                note += " · ${bnDigits(thinCells.toString())}টা টাইপে প্রশ্ন কম, " +
                    "${bnDigits(noneCells.toString())}টায় নেই — সেগুলো হিসাবে ধরা হয়নি"
            thinCells > 0 ->
                note += " · ${bnDigits(thinCells.toString())}টা টাইপে প্রশ্ন কম — সেগুলো হিসাবে ধরা হয়নি"
            noneCells > 0 ->
                note += " · ${bnDigits(noneCells.toString())}টা টাইপে প্রশ্ন নেই — সেগুলো হিসাবে ধরা হয়নি"
        }
        return note
    }
}
