/*
 * Holds a progress bar's counts and fraction as plain values, without computing them.
 */
package com.ixdevia.student.spike.session

/** A session progress bar. */
data class SessionBar(val current: Int, val total: Int, val fraction: Float,
    val extra: Int = 0, val last: Boolean = false) {
  /**
   * Empty is all zero, with no extra and last false.
   */
  companion object { val Empty = SessionBar(0, 0, 0f) }
}
