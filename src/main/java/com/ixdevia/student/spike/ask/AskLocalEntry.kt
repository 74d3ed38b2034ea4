package com.ixdevia.student.spike.ask

/**
 * One captured reading event as it exists on the device recorder, ready to become a wire object.
 *
 * Two kinds and fixed result vocabularies, listed in [KINDS] and [RESULTS].
 */
data class AskLocalEntry(
    val kind: String,
    val result: String,
) {
    companion object {
        const val ATTEMPT = "attempt"
        const val CHECK = "check"

        const val RIGHT = "right"
        const val WRONG = "wrong"
        const val HELP = "help"

        /** The two kinds of capture. */
        val KINDS = setOf(ATTEMPT, CHECK)

        /**
         * The constructor does not check kind or result against these sets; callers must test
         * membership themselves.
         */
        val RESULTS = setOf(RIGHT, WRONG, HELP)
    }
}
