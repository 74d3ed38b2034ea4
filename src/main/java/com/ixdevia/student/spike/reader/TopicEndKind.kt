package com.ixdevia.student.spike.reader

/** The kinds of topic end. */
enum class TopicEndKind {
    CHECK,
    /**
     * TopicEndDoc's default never picks HELD or PRINTED; callers must pass them explicitly.
     */
    HELD,
    PRINTED,
    SOON,
}
