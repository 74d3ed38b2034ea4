package com.ixdevia.student.spike.exam

/** The penalty an MCQ result is scored against, and whether it was taken from the last setup. */
data class AdviceBasis(val penalty: Double, val fromLastSetup: Boolean)
