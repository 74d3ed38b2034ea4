package com.ixdevia.student.spike.exam

import com.ixdevia.student.spike.learn.engine.ExamSource

/** A source option with its label and helper text. */
data class SourceChoice(val source: ExamSource, val label: String, val helper: String)
