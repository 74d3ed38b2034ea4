package com.ixdevia.student.spike.learn.engine

import com.ixdevia.student.spike.learn.index.QKey

/**
 * One exam item: a question key and its [occurrenceId].
 */
data class ExamItemV2(val q: QKey, val occurrenceId: String)
