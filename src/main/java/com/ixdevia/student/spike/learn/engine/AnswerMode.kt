package com.ixdevia.student.spike.learn.engine

/**
 * The mode an answer was given in, with its stored code.
 */
enum class AnswerMode(val code: String) {
    /**
     * Codes are stored, so renaming one makes of() return null for older records.
     */
    MISSION("mission"),
    REVIEW("review"),
    BOSS("boss"),
    EXAM("exam"),
    QUICK("quick"),
    BANK("bank");

    companion object {
        /** Looks up a mode by its code; null when none matches. */
        fun of(code: String?): AnswerMode? = entries.firstOrNull { it.code == code }
    }
}
