package com.ixdevia.student.spike.learn.qbank

/** A sitting of an exam over a year range, with whether it is held. */
data class SittingRef(val examId: String, val institutionId: String?, val unitId: String?, val startYear: Int, val endYear: Int, val held: Boolean)
