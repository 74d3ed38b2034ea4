package com.ixdevia.student.spike.learn.engine

/** The grade of one scored answer. */
enum class Outcome(val code: String) {
    CORRECT("correct"),
    INCORRECT("incorrect"),
    UNIT_MISSING("unit_missing"),
    UNIT_WRONG("unit_wrong"),
    SKIPPED("skipped"),
    REVEALED("revealed");

    /** True for the unit outcomes. */
    val unit: Boolean get() = this == UNIT_MISSING || this == UNIT_WRONG

    companion object {
        /**
         * Null or an unknown code gives null rather than throwing; matching uses code, not the
         * enum name.
         */
        fun of(code: String?): Outcome? = entries.firstOrNull { it.code == code }
    }
}
