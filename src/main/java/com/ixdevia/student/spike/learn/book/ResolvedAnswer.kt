package com.ixdevia.student.spike.learn.book

import com.ixdevia.student.spike.learn.engine.AnswerV2
import com.ixdevia.student.spike.learn.index.QKey

/** An answer together with the key of its question. */
data class ResolvedAnswer(val a: AnswerV2, val q: QKey) {
    /**
     * Read through q on every access, so it always matches the key of q.
     */
    val freshKey: String get() = q.freshKey
}
