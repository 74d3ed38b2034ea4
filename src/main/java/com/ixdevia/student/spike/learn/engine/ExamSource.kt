/*
 * Pairs each exam question source with a short string code and looks sources up by that code.
 */
package com.ixdevia.student.spike.learn.engine

/** Where an exam's questions come from. */
enum class ExamSource {
    ALL,

    PAST_PAPERS,

    ONE_PAPER,

    BANK,
    ;

    val code: String get() = when (this) {
        ALL -> "all"; PAST_PAPERS -> "past"; ONE_PAPER -> "paper"; BANK -> "bank"
    }

    companion object {
        /**
         * Null or unknown codes match no entry, so this returns null.
         */
        fun of(code: String?): ExamSource? = entries.firstOrNull { it.code == code }
    }
}
