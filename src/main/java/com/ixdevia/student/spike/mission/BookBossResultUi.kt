/*
 * A boss attempt's result: pass, practice-only flag, headline, day and parts.
 */
package com.ixdevia.student.spike.mission

data class BookBossResultUi(
    val passed: Boolean,
    val practiceOnly: Boolean,
    val headline: String,
    val day: String,
    val parts: List<BookBossPartUi>,
)
