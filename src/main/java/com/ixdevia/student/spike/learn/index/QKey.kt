package com.ixdevia.student.spike.learn.index

/** Question identifier: canonical question id plus an optional part. */
data class QKey(val canonicalQuestionId: String, val part: String?) {
    /**
     * ("q7", "b") gives "cq:q7#b"; a null part gives "cq:q7".
     */
    val freshKey: String get() = "cq:" + canonicalQuestionId + (part?.let { "#$it" } ?: "")
}
