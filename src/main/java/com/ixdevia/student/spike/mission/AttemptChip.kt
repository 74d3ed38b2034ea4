package com.ixdevia.student.spike.mission

/** One chip: display text, its spoken form, tone and mark. */
data class AttemptChip(
    val text: String,
    val spoken: String,
    val tone: ChipTone,
    val mark: ChipMark = ChipMark.None,
)
