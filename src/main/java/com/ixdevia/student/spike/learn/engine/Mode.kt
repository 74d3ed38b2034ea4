package com.ixdevia.student.spike.learn.engine

/**
 * A mode is a question selector — it picks a mix of questions.
 */
enum class Mode {
    QUICKCHECK,
    MISSION,
    REVIEW,
    EXAM,
    BOSS;

    val code: String get() = name.lowercase()
    companion object {
        // Null, unknown or uppercase codes give null; only "exam"-style lowercase matches.
        fun of(code: String?): Mode? = entries.find { it.code == code }
    }
}
