/*
 * A plain record pairing a paper and id with a position and until value.
 */
package com.ixdevia.student.spike.resources

data class BackPill(
  val paperId: String,
  val id: String,
  val pos: Int,
  val until: Long,
)
