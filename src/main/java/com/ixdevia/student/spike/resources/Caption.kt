package com.ixdevia.student.spike.resources

/** A caption track: its language, content hash and size in bytes. */
data class Caption(
  val lang: String,
  val sha256: String,
  val bytes: Long,
)
