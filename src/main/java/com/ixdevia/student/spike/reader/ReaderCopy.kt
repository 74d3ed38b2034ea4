/*
 * Keeps the reader's captions as compile-time string constants, each short caption paired with a
 * longer or alternate text.
 */
package com.ixdevia.student.spike.reader

// The reader's captions.
object ReaderCopy {

    // Board, read complete.
    const val BOARD_READ_DONE = "\u09aa\u09dc\u09be \u09b6\u09c7\u09b7 \u00b7 \u09ac\u09cb\u09b0\u09cd\u09a1\u09c7 \u09ab\u09bf\u09b0\u09bf"
    /**
     * Const vals are inlined at call sites, so edits need dependents recompiled.
     */
    const val BOARD_READ_DONE_DESCRIPTION = "\u09aa\u09dc\u09be \u09b6\u09c7\u09b7, \u099f\u09aa\u09bf\u0995 \u09ac\u09cb\u09b0\u09cd\u09a1\u09c7 \u09ab\u09bf\u09b0\u09c7 \u09af\u09be\u0993"

    // Back to the question.
    const val RETURN_TO_QUESTION = "\u09aa\u09cd\u09b0\u09b6\u09cd\u09a8\u09c7 \u09ab\u09bf\u09b0\u09c7 \u09af\u09be\u0993"
    /**
     * Alternate text paired with RETURN_TO_QUESTION.
     */
    const val RETURN_TO_QUESTION_CLOSE = "\u099a\u09bf\u09aa\u099f\u09be \u09b8\u09b0\u09be\u0993"

    // Back to the session.
    const val RETURN_TO_SESSION = "\u09b8\u09c7\u09b6\u09a8\u09c7 \u09ab\u09bf\u09b0\u09c7 \u09af\u09be\u0993"
    /**
     * Longer companion to RETURN_TO_SESSION.
     */
    const val RETURN_TO_SESSION_DESCRIPTION = "\u09aa\u09dc\u09be \u09b6\u09c7\u09b7, \u09b8\u09c7\u09b6\u09a8\u09c7 \u09ab\u09bf\u09b0\u09c7 \u09af\u09be\u0993"
}
