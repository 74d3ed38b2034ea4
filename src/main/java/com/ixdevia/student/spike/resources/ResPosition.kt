package com.ixdevia.student.spike.resources

// The 4 positions: a closed set. `wire` is the serialized form; `of` maps it back,
// or gives null for an unknown value.
enum class ResPosition(val wire: String) {
    AFTER_LINE("after-line"),
    MARGIN("margin"),
    TOPIC_HEADER("topic-header"),
    TOPIC_END("topic-end");

    companion object {
        /**
         * A null or unknown wire gives null, since no entry's wire is null.
         */
        fun of(wire: String?): ResPosition? = entries.firstOrNull { it.wire == wire }
    }
}
