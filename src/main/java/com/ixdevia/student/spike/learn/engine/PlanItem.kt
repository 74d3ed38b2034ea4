/*
 * One plan entry: a pattern and topic paired with a Phase.
 */
package com.ixdevia.student.spike.learn.engine

data class PlanItem(val patternId: String, val topicId: String, val phase: Phase)
