/*
 * Holds an exam's state as one JSON string.
 */
package com.ixdevia.student.spike.learn.engine

data class ExamState(val json: String)
