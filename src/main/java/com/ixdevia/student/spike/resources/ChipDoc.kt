package com.ixdevia.student.spike.resources

/** A content block with its resource faces; more than one face means a pick. */
data class ChipDoc(
  val blockKey: String,
  val faces: List<ResFace>,
) {
  /**
   * For block key "b1" this gives "rc-b1".
   */
  val key get() = "rc-$blockKey"
  val pick get() = faces.size > 1
}
