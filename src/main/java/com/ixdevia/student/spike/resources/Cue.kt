package com.ixdevia.student.spike.resources

/** A transcript cue: its time span in milliseconds and its text. */
data class Cue(
  val startMs: Long,
  val endMs: Long,
  val text: String,
)
