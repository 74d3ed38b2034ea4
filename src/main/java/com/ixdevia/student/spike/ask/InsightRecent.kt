/*
 * Pairs a recent question with its `at` value, for InsightLine's `recent` list.
 */
package com.ixdevia.student.spike.ask

data class InsightRecent(val q: String, val at: Long)
