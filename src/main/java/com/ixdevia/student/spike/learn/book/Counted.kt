package com.ixdevia.student.spike.learn.book

import com.ixdevia.student.spike.learn.engine.AnswerV2

/**
 * One counted answer. [distinctKey] identifies the grouping the answer belongs to.
 */
data class Counted(
  val a: AnswerV2,
  val distinctKey: String,
  val fresh: Boolean,
  val keySupportOne: Boolean
)
