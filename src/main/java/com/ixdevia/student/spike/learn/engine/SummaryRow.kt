/*
 * Pairs a label with a value string and an optional FeedbackTone.
 */
package com.ixdevia.student.spike.learn.engine

data class SummaryRow(val label: String, val value: String, val tone: FeedbackTone?)
