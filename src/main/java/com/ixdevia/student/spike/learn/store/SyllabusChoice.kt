/*
 * Pairs an exam id with its year as one value-equal choice.
 */
package com.ixdevia.student.spike.learn.store

data class SyllabusChoice(val examId: String, val examYear: Int)
