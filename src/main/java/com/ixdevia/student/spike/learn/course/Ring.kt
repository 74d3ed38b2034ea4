package com.ixdevia.student.spike.learn.course

/** One of the four rings, with its code, letter and label. */
enum class Ring(val code: String, val letter: String, val label: String) {
    KA("ka", "\u0995", "\u099c\u09cd\u099e\u09be\u09a8"),
    KHA("kha", "\u0996", "\u0985\u09a8\u09c1\u09a7\u09be\u09ac\u09a8"),
    GA("ga", "\u0997", "\u09aa\u09cd\u09b0\u09df\u09cb\u0997"),
    GHA("gha", "\u0998", "\u0989\u099a\u09cd\u099a\u09a4\u09b0 \u09a6\u0995\u09cd\u09b7\u09a4\u09be");

    companion object {
        /**
         * Exact, case-sensitive match on code; an unknown code gives null rather than throwing.
         */
        fun of(code: String): Ring? = entries.firstOrNull { it.code == code }
    }
}
