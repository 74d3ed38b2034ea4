package com.ixdevia.student.spike.learn.engine

/**
 * Today's plan: Today's Review, then the ONE current topic.
 */
data class TodayPlan(val review: List<PlanItem>, val currentTopicId: String?)
