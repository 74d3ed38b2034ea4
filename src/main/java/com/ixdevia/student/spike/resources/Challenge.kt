package com.ixdevia.student.spike.resources

/** An interactive challenge block: a goal, its test, a hold time and an optional hint. */
data class Challenge(
  val goal: String,
  val test: String,
  val holdMs: Int,
  val hint: String?,
)
