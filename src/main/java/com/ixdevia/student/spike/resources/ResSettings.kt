package com.ixdevia.student.spike.resources

/** The learner's resource settings. */
data class ResSettings(
  val marks: ResMarks = ResMarks.ALL,
  val cc: Boolean = true,
  val saver: Boolean = true,
  val quality: String = "lo",
  val wifiOnly: Boolean = true,
)
