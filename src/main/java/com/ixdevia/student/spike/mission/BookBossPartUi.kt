/*
 * One boss part: its label, outcome text and chip tone.
 */
package com.ixdevia.student.spike.mission

data class BookBossPartUi(
    val label: String,
    val outcome: String,
    val tone: ChipTone,
)
