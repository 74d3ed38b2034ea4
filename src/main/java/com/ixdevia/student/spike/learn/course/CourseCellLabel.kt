package com.ixdevia.student.spike.learn.course

import com.ixdevia.student.spike.learn.index.CellLabel

/** Tint tier of one cell, in the Index's vocabulary. */
enum class CourseCellLabel {
    CLOSABLE,
    THIN,
    NONE,
    ;

    /**
     * With no else branch, a new CellLabel tier won't compile until mapped here.
     */
    companion object {
        /** Identity mapping — the Index tiers are the vocabulary as-is. */
        fun of(label: CellLabel): CourseCellLabel =
            when (label) {
                CellLabel.CLOSABLE -> CLOSABLE
                CellLabel.THIN -> THIN
                CellLabel.NONE -> NONE
            }
    }
}
