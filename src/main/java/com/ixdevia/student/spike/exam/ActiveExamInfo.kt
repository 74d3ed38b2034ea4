package com.ixdevia.student.spike.exam

import com.ixdevia.student.spike.learn.engine.ExamFormat

/** An exam attempt in progress: its id, its format and, if set, when it ends. */
data class ActiveExamInfo(val examId: String, val format: ExamFormat, val endsAt: Long?)
