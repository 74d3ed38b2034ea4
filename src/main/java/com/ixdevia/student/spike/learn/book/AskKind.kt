package com.ixdevia.student.spike.learn.book

/** The rung Ask lands at. */
enum class AskKind {
    /** A tapped line. */
    LINE,

    /** A selected index-item occurrence. */
    ITEM,

    /** A study question. */
    QUESTION,
}
